package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

/** Stand-in for the controller's API: the log. */
public interface LogHandler {

  void log(ELogType _type, Exception _ex);
}
