package c5277_interfaces.enums;

/** Stand-in for the controller's API. */
public enum EMeasureType {
  CNTR_PORT, TEMPERATURE, IP_ADDRESS;

  public int getId() {
    return ordinal();
  }
}
