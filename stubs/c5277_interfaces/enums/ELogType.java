package c5277_interfaces.enums;

/** Stand-in for the controller's API. */
public enum ELogType {
  ERR
}
