package app.codec;

import java.io.UnsupportedEncodingException;

/**
 * Reads and writes the little-endian numbers and the strings of packets and records.
 */
public final class ByteCodec {
  private ByteCodec() {
  }

  public static int bytesToInt(byte[] b, int off) {
    return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
  }

  /** Signed 16-bit. */
  public static int bytesToShort(byte[] b, int off) {
    return (short) readUnsignedShort(b, off);
  }

  public static int readUnsignedShort(byte[] b, int off) {
    return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
  }

  public static long bytesToLong(byte[] b, int off) {
    return (bytesToInt(b, off) & 0xFFFFFFFFL) | (long) bytesToInt(b, off + 4) << 32;
  }

  public static byte[] intToBytes(int value) {
    byte[] b = new byte[4];
    writeInt(b, value, 0);
    return b;
  }

  public static void writeInt(byte[] dst, int value, int off) {
    dst[off] = (byte) value;
    dst[off + 1] = (byte) (value >> 8);
    dst[off + 2] = (byte) (value >> 16);
    dst[off + 3] = (byte) (value >> 24);
  }

  /** Bytes in the platform's default encoding, as String.getBytes() wrote them. */
  public static String readString(byte[] b, int off, int len) {
    return new String(b, off, len);
  }

  public static String readUtf8String(byte[] b, int off, int len) {
    return decode(b, off, len, "UTF-8");
  }

  /** UTF-16, low byte first; len counts bytes. */
  public static String readUnicodeString(byte[] b, int off, int len) {
    return decode(b, off, len, "UTF-16LE");
  }

  private static String decode(byte[] b, int off, int len, String encoding) {
    try {
      return new String(b, off, len, encoding);
    } catch (UnsupportedEncodingException e) {
      return new String(b, off, len);
    }
  }

  public static int encode(int r, int g, int b) {
    return (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
  }

  public static String toText(int n) {
    return String.valueOf(n);
  }

  /** True when every character is a digit, and for the empty string. */
  public static boolean isNumeric(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) < '0' || s.charAt(i) > '9') {
        return false;
      }
    }
    return true;
  }
}
