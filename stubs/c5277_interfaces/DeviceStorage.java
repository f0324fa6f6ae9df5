package c5277_interfaces;

/** Stand-in for the controller's API: a device's data storage. */
public interface DeviceStorage {
}
