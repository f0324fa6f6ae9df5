package c5277_interfaces.enums;

/** Stand-in for the controller's API. */
public enum EParamType {
  UID, TOKEN, IP_ADDR;

  public int getId() {
    return ordinal();
  }
}
