package standin;

import java.io.ByteArrayOutputStream;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * A byte[] field the client takes apart with ByteCodec: little-endian numbers, and strings as a
 * 32-bit byte length followed by UTF-8 (or by the default encoding, where the client reads it so).
 */
final class Blob {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  Blob i8(int v) {
    out.write(v);
    return this;
  }

  Blob i16(int v) {
    out.write(v);
    out.write(v >> 8);
    return this;
  }

  Blob i32(int v) {
    return i16(v).i16(v >> 16);
  }

  Blob i64(long v) {
    return i32((int) v).i32((int) (v >>> 32));
  }

  Blob str(String s) {
    byte[] b = Packet.utf8(s == null ? "" : s);
    return i32(b.length).raw(b);
  }

  /** A string the client reads with ByteCodec.readString: the platform's default encoding. */
  Blob rstr(String s) {
    byte[] b = s.getBytes();
    return i32(b.length).raw(b);
  }

  Blob raw(byte[] b) {
    out.write(b, 0, b.length);
    return this;
  }

  /** A record of a pack: id, length, bytes. */
  Blob record(int id, byte[] b) {
    return i32(id).i32(b.length).raw(b);
  }

  byte[] bytes() {
    return out.toByteArray();
  }
}
