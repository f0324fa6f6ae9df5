package c5277_interfaces;

/** Stand-in for the controller's API: a device's description. */
public class DeviceInfo {
}
