package ru.p5277.cip.xiaomi;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;

/** Stand-in for the maker's miIO codec: a packet to send, or a decoded reply. */
public class MiPacket extends Packet {

  private MiData midata;

  public MiPacket(long _deviceId, long _stamp, byte[] _token, MiData _data) throws GeneralSecurityException {
    super(null, EProcResult.OK);
    byte[] payload = null == _data ? new byte[0] : _data.encrypt();
    ByteBuffer buffer = ByteBuffer.allocate(32 + payload.length);
    buffer.putShort((short) 0x2131).putShort((short) buffer.capacity()).putInt(0);
    buffer.putInt((int) _deviceId).putInt((int) _stamp).put(_token).put(payload);
    data = buffer.array();
    System.arraycopy(MiData.md5(data), 0, data, 16, 16);
  }

  public MiPacket(byte[] _token, Packet _packet) throws GeneralSecurityException {
    super(_packet.getData(), _packet.getResult());
    if (32 < data.length) {
      midata = new MiData(_token, MiData.crypt(Cipher.DECRYPT_MODE, _token, Arrays.copyOfRange(data, 32, data.length)));
    }
  }

  public long getDeviceId() {
    return ByteBuffer.wrap(data).getInt(8) & 0xFFFFFFFFL;
  }

  public long getTimestamp() {
    return ByteBuffer.wrap(data).getInt(12) & 0xFFFFFFFFL;
  }

  public MiData getMidata() {
    return midata;
  }
}
