package c5277_interfaces.enums;

/** Stand-in for the controller's API. */
public enum EProcResult {
  OK, PARTIAL, INVALID_DATA, REJECTED, UNSUPPORTED, BAD_CONNECTION, FAULT
}
