package app.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The 16-byte MD5 digest that NmgWriter stores in a packet's header. */
public class Md5Digest {
  private final MessageDigest md5;

  public Md5Digest() {
    try {
      this.md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  public void update(byte[] data, int offset, int length) {
    this.md5.update(data, offset, length);
  }

  public byte[] digest() {
    return this.md5.digest();
  }
}
