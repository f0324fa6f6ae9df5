package c5277_interfaces.events;

/** Stand-in for the controller's API: a device event. */
public class Event {
}
