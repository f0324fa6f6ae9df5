package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

/** Stand-in for the controller's API: the bytes of a packet and the result of its exchange. */
public class Packet {

  protected byte[] data;
  private final EProcResult result;

  public Packet(byte[] _data, EProcResult _result) {
    data = _data;
    result = _result;
  }

  public byte[] getData() {
    return data;
  }

  public EProcResult getResult() {
    return result;
  }
}
