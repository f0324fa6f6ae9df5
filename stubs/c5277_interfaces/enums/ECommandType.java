package c5277_interfaces.enums;

/** Stand-in for the controller's API. */
public enum ECommandType {
  TURN_OFF, TURN_ON, SWITCH
}
