package ru.p5277.cip.xiaomi;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Stand-in for the maker's miIO codec: a payload, kept in plain text, and its cipher. */
public class MiData {

  private final byte[] token;
  private final byte[] data;

  public MiData(byte[] _token, byte[] _data) {
    token = _token;
    data = _data;
  }

  public byte[] getData() {
    return data;
  }

  byte[] encrypt() throws GeneralSecurityException {
    return crypt(Cipher.ENCRYPT_MODE, token, data);
  }

  static byte[] md5(byte[]... _parts) throws GeneralSecurityException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    for (byte[] part : _parts) {
      md.update(part);
    }
    return md.digest();
  }

  /** AES-128-CBC with PKCS#7 padding; key = MD5(token), iv = MD5(key + token). */
  static byte[] crypt(int _mode, byte[] _token, byte[] _data) throws GeneralSecurityException {
    byte[] key = md5(_token);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(_mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(md5(key, _token)));
    return cipher.doFinal(_data);
  }
}
