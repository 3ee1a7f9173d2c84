/*
 * Reads and writes the client's packets. `read` fills the 48-byte header, then reads the body up
 * to the declared length, which must be 48 bytes to 1 MiB. From byte 28 on, it reverses the mode
 * set in byte 26: a bitwise NOT, or an XOR with byte 27. It then parses key, kind and value
 * entries into a map. The typed getters give 0, null or an empty array for keys that are missing
 * or of another type. For a reply, each put appends a little-endian entry to the body and counts
 * it. `toBytes` then writes the length, type, session and entry count into the header.
 */
package standin;

import app.codec.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * One packet of the client's format (48-byte NMGM header, little-endian, typed entries):
 * {@link #read} takes a client packet off a stream and undoes its scrambling; a new Packet(type)
 * is filled with entries and {@link #toBytes} gives the plain reply (byte 26 = 0).
 */
final class Packet {
  final int type;
  int session;
  private final Map<Integer, Object> values = new HashMap<Integer, Object>();
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private int count;

  Packet(int type) {
    this.type = type;
  }

  /** The next client packet, or null at the end of the stream. */
  static Packet read(InputStream in) throws IOException {
    byte[] head = new byte[48];
    if (!readFully(in, head, 0, 48)) {
      return null;
    }
    if (head[0] != 'N' || head[1] != 'M' || head[2] != 'G' || head[3] != 'M') {
      throw new IOException("no NMGM header");
    }
    int length = ByteCodec.bytesToInt(head, 20);
    if (length < 48 || length > 1 << 20) {
      throw new IOException("bad packet length " + length);
    }
    byte[] data = new byte[length];
    System.arraycopy(head, 0, data, 0, 48);
    if (!readFully(in, data, 48, length - 48)) {
      return null;
    }
    int mode = data[26] & 0xFF;
    for (int i = 28; i < length; i++) {
      if (mode == 0x10 || mode == 1) {
        data[i] = (byte) ~data[i];
      } else if (mode == 0x20 || mode == 2) {
        data[i] ^= data[27];
      }
    }
    Packet p = new Packet(ByteCodec.readUnsignedShort(data, 28));
    p.session = ByteCodec.bytesToInt(data, 32);
    // The client's count is one too high, so the entries are read up to the packet's end.
    int at = 48;
    while (at + 3 <= length) {
      int key = ByteCodec.readUnsignedShort(data, at);
      int kind = data[at + 2] & 0xFF;
      at += 3;
      Object value;
      switch (kind) {
      case 0: value = Integer.valueOf(data[at]); at += 1; break;
      case 1: value = Integer.valueOf(ByteCodec.bytesToShort(data, at)); at += 2; break;
      case 2: case 5: value = Integer.valueOf(ByteCodec.bytesToInt(data, at)); at += 4; break;
      case 3: value = Integer.valueOf(data[at] & 0xFF); at += 1; break;
      case 4: value = Integer.valueOf(ByteCodec.readUnsignedShort(data, at)); at += 2; break;
      case 20: value = Long.valueOf(ByteCodec.bytesToLong(data, at)); at += 8; break;
      case 6: case 7: case 8: {
        int n = ByteCodec.readUnsignedShort(data, at);
        byte[] b = new byte[n];
        System.arraycopy(data, at + 2, b, 0, n);
        at += 2 + n;
        // kind 7 is String.getBytes() of the client, read back the same way
        value = kind == 6 ? (Object) b
            : kind == 7 ? ByteCodec.readString(b, 0, n) : ByteCodec.readUtf8String(b, 0, n);
        break;
      }
      case 12: {
        int[] a = new int[ByteCodec.readUnsignedShort(data, at)];
        for (int i = 0; i < a.length; i++) {
          a[i] = ByteCodec.bytesToInt(data, at + 2 + 4 * i);
        }
        at += 2 + 4 * a.length;
        value = a;
        break;
      }
      case 21: {
        long[] a = new long[ByteCodec.readUnsignedShort(data, at)];
        for (int i = 0; i < a.length; i++) {
          a[i] = ByteCodec.bytesToLong(data, at + 2 + 8 * i);
        }
        at += 2 + 8 * a.length;
        value = a;
        break;
      }
      default:
        throw new IOException("packet " + p.type + ": entry " + key + " of unknown kind " + kind);
      }
      p.values.put(key, value);
    }
    return p;
  }

  private static boolean readFully(InputStream in, byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = in.read(b, off, len);
      if (n < 0) {
        return false;
      }
      off += n;
      len -= n;
    }
    return true;
  }

  boolean has(int key) {
    return values.containsKey(key);
  }

  int getInt(int key) {
    Object v = values.get(key);
    return v instanceof Integer ? ((Integer) v).intValue() : 0;
  }

  long getLong(int key) {
    Object v = values.get(key);
    return v instanceof Long ? ((Long) v).longValue() : 0L;
  }

  String getString(int key) {
    Object v = values.get(key);
    return v instanceof String ? (String) v : null;
  }

  byte[] getBytes(int key) {
    Object v = values.get(key);
    return v instanceof byte[] ? (byte[]) v : null;
  }

  int[] getInts(int key) {
    Object v = values.get(key);
    return v instanceof int[] ? (int[]) v : new int[0];
  }

  long[] getLongs(int key) {
    Object v = values.get(key);
    return v instanceof long[] ? (long[]) v : new long[0];
  }

  public String toString() {
    return type + " " + values.keySet();
  }

  // --- building a reply ---

  private void entry(int key, int kind, int size) {
    count++;
    body.write(key);
    body.write(key >> 8);
    body.write(kind);
    if (size >= 0) {
      le(size, kind == 22 ? 4 : 2);
    }
  }

  private void le(long v, int bytes) {
    for (int i = 0; i < bytes; i++) {
      body.write((int) (v >> (8 * i)));
    }
  }

  Packet putInt(int key, int v) {
    entry(key, 2, -1);
    le(v, 4);
    return this;
  }

  Packet putLong(int key, long v) {
    entry(key, 20, -1);
    le(v, 8);
    return this;
  }

  Packet putString(int key, String s) {
    byte[] b = utf8(s == null ? "" : s);
    entry(key, 8, b.length);
    body.write(b, 0, b.length);
    return this;
  }

  /** Blobs over 65535 bytes go as kind 22 (32-bit length), which the client reads the same. */
  Packet putBytes(int key, byte[] b) {
    entry(key, b.length > 0xFFFF ? 22 : 6, b.length);
    body.write(b, 0, b.length);
    return this;
  }

  Packet putInts(int key, int[] a) {
    entry(key, 12, a.length);
    for (int v : a) {
      le(v, 4);
    }
    return this;
  }

  Packet putStrings(int key, String[] a) {
    entry(key, 18, a.length);
    for (String s : a) {
      byte[] b = utf8(s);
      le(b.length, 2);
      body.write(b, 0, b.length);
    }
    return this;
  }

  /** Result code (1) and message (2), which every reply the client reads carries. */
  Packet result(int code, String message) {
    return putInt(1, code).putString(2, message);
  }

  byte[] toBytes() {
    int length = 48 + body.size();
    byte[] b = new byte[length];
    b[0] = 'N';
    b[1] = 'M';
    b[2] = 'G';
    b[3] = 'M';
    ByteCodec.writeInt(b, length, 20);
    b[24] = 1;
    ByteCodec.writeInt(b, type, 28);
    ByteCodec.writeInt(b, session, 32);
    b[42] = (byte) count;
    b[43] = (byte) (count >> 8);
    System.arraycopy(body.toByteArray(), 0, b, 48, body.size());
    return b;
  }

  static byte[] utf8(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
