package c5277_interfaces;

import java.util.HexFormat;

/** Stand-in for the controller's API: helpers. */
public class Utils {

  /** Throws on null or bad hex. */
  public static byte[] parseHexBinary(String _hex) {
    return HexFormat.of().parseHex(_hex);
  }
}
