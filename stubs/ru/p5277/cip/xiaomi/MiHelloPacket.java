package ru.p5277.cip.xiaomi;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import java.util.Arrays;

/** Stand-in for the maker's miIO codec: the 32-byte hello. */
public class MiHelloPacket extends Packet {

  public MiHelloPacket() {
    super(new byte[32], EProcResult.OK);
    Arrays.fill(data, 4, 32, (byte) 0xFF);
    data[0] = 0x21;
    data[1] = 0x31;
    data[3] = 0x20;
  }
}
