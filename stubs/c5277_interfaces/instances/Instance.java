package c5277_interfaces.instances;

/** Stand-in for the controller's API: any instance that the controller runs. */
public abstract class Instance {
}
