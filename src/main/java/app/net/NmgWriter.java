/*
 * Builds an outgoing packet in the layout NmgReader parses. The constructor writes a 48-byte
 * header holding the type, server id and channel id. Each put method grows the buffer if needed,
 * appends a three-byte entry header (key and value type), then writes the payload low byte first.
 * toBytes fills in the entry count and total length, scrambles bytes from 28 on, records the mode
 * and key in bytes 26 and 27, stores a digest at offset 4 and returns a copy trimmed to the
 * written length.
 */
package app.net;

import app.util.RandomUtil;

public final class NmgWriter {
  /**
   * Initial buffer size, and also the smallest step by which ensureCapacity grows the buffer.
   */
  private int bufferSize = 1024;
  private byte[] buffer = null;
  /**
   * Next write index; at toBytes it equals the packet length.
   */
  private int position = 0;
  private byte[] magic = {78, 77, 71, 77} /* NMGM */;
  private byte[] reserved = new byte[16];
  private int unusedCount = 0;
  private byte version = 1;
  private byte flagsA = 0;
  private byte flagsB = 0;
  private byte flagsC = 0;
  private int type = 0;
  private int serverId = 0;
  private int counter = 0;
  private short channelId = 1;
  /**
   * Starts at 1, is incremented by each entry header and is written at offsets 42 and 43 by
   * toBytes.
   */
  private short entryCount = 1;
  private byte[] headerPadding = new byte[4];
  // salt fed into the digest after the packet (placeholder)
  private byte[] trailerKey = {0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * Layout: marker 0-3, reserved 4-19, length 20-23, version 24, mode and key 26-27, type 28-31,
   * server id 32-35, channel id 40-41, entry count 42-43, padding up to 48. Length, mode, key and
   * the final count stay zero here until toBytes sets them.
   */
  public NmgWriter(int type, int serverId, short channelId) {
    this.type = type;
    this.serverId = serverId;
    this.channelId = channelId;
    buffer = new byte[bufferSize];
    position = 0;
    System.arraycopy(magic, 0, buffer, position, magic.length);
    position += 4;
    System.arraycopy(reserved, 0, buffer, position, reserved.length);
    position += 16;
    buffer[position++] = 0;
    buffer[position++] = 0;
    buffer[position++] = 0;
    buffer[position++] = 0;
    buffer[position++] = version;
    buffer[position++] = 0;
    buffer[position++] = 0;
    buffer[position++] = 0;
    // Multi-byte fields go low byte first, the same order every put method uses for its payload.
    buffer[position++] = (byte)this.type;
    buffer[position++] = (byte)((this.type >> 8) & 0xFF);
    buffer[position++] = (byte)((this.type >> 16) & 0xFF);
    buffer[position++] = (byte)(this.type >> 24);
    buffer[position++] = (byte)this.serverId;
    buffer[position++] = (byte)((this.serverId >> 8) & 0xFF);
    buffer[position++] = (byte)((this.serverId >> 16) & 0xFF);
    buffer[position++] = (byte)(this.serverId >> 24);
    buffer[position++] = 0;
    buffer[position++] = 0;
    buffer[position++] = 0;
    buffer[position++] = 0;
    buffer[position++] = (byte)this.channelId;
    buffer[position++] = (byte)((this.channelId >> 8) & 0xFF);
    buffer[position++] = (byte)entryCount;
    buffer[position++] = (byte)((entryCount >> 8) & 0xFF);
    System.arraycopy(headerPadding, 0, buffer, position, headerPadding.length);
    position += 4;
  }

  private void writeEntryHeader(int key, int type) {
    entryCount++;
    buffer[position++] = (byte)key;
    buffer[position++] = (byte)((key >> 8) & 255);
    buffer[position++] = (byte)type;
  }

  private void ensureCapacity(int size) {
    // The extra 3 bytes cover the entry header. Growth is at least bufferSize: at position 1020 a
    // putInt needs 7, so a 1024 buffer grows to 2048, while a 2000-byte putBytes grows it by 2005
    // + 1024.
    int i = size + 3;
    if (position + i > buffer.length) {
      if (i < bufferSize) {
        i = bufferSize;
      } else {
        i += bufferSize;
      }
      byte[] grown = new byte[buffer.length + i];
      System.arraycopy(buffer, 0, grown, 0, buffer.length);
      buffer = grown;
    }
  }

  public final void putByte(int key, int value) {
    // Each put checks capacity before writing, because neither writeEntryHeader nor the payload
    // writes check the buffer bound.
    this.ensureCapacity(1);
    this.writeEntryHeader(key, 0);
    buffer[position++] = (byte)value;
  }

  public final void putShort(int key, int value) {
    this.ensureCapacity(2);
    this.writeEntryHeader(key, 1);
    buffer[position++] = (byte)value;
    buffer[position++] = (byte)((value >> 8) & 255);
  }

  public final void putInt(int key, int value) {
    this.ensureCapacity(4);
    this.writeEntryHeader(key, 2);
    buffer[position++] = (byte)value;
    buffer[position++] = (byte)((value >> 8) & 255);
    buffer[position++] = (byte)((value >> 16) & 255);
    buffer[position++] = (byte)(value >> 24);
  }

  public final void putLong(int key, Long value) {
    this.ensureCapacity(8);
    this.writeEntryHeader(key, 20);
    long l = value.longValue();
    buffer[position++] = (byte)(l & 255L);
    buffer[position++] = (byte)(l >>> 8 & 255L);
    buffer[position++] = (byte)(l >>> 16 & 255L);
    buffer[position++] = (byte)(l >>> 24 & 255L);
    buffer[position++] = (byte)(l >>> 32 & 255L);
    buffer[position++] = (byte)(l >>> 40 & 255L);
    buffer[position++] = (byte)(l >>> 48 & 255L);
    buffer[position++] = (byte)(l >>> 56 & 255L);
  }

  public final void putIntArray(int key, int[] value) {
    this.ensureCapacity((value.length << 2) + 2);
    this.writeEntryHeader(key, 12);
    // Array and string counts are written as two bytes, so only the low 16 bits of a length are
    // kept.
    buffer[position++] = (byte)value.length;
    buffer[position++] = (byte)((value.length >> 8) & 255);
    for (int i = 0; i < value.length; i++) {
      buffer[position++] = (byte)value[i];
      buffer[position++] = (byte)((value[i] >> 8) & 255);
      buffer[position++] = (byte)((value[i] >> 16) & 255);
      buffer[position++] = (byte)(value[i] >> 24);
    }
  }

  public final void putLongArray(int key, Long[] value) {
    this.ensureCapacity((value.length << 3) + 2);
    this.writeEntryHeader(key, 21);
    buffer[position++] = (byte)value.length;
    buffer[position++] = (byte)((value.length >> 8) & 255);
    for (int i = value.length; --i >= 0;) {
      long l = value[i].longValue();
      buffer[position++] = (byte)(l & 255L);
      buffer[position++] = (byte)(l >>> 8 & 255L);
      buffer[position++] = (byte)(l >>> 16 & 255L);
      buffer[position++] = (byte)(l >>> 24 & 255L);
      buffer[position++] = (byte)(l >>> 32 & 255L);
      buffer[position++] = (byte)(l >>> 40 & 255L);
      buffer[position++] = (byte)(l >>> 48 & 255L);
      buffer[position++] = (byte)(l >>> 56 & 255L);
    }
  }

  public final void putBytes(int key, byte[] value) {
    if (value == null) {
      return;
    }
    this.ensureCapacity(value.length + 2);
    this.writeEntryHeader(key, 6);
    buffer[position++] = (byte)value.length;
    buffer[position++] = (byte)((value.length >> 8) & 255);
    for (int i = 0; i < value.length; i++) {
      buffer[position++] = value[i];
    }
  }

  public final void putString(int key, String value) {
    byte[] bytes;
    try {
      // getBytes() uses the platform default charset; a null value throws inside the try, and the
      // call then adds no entry.
      bytes = value.getBytes();
    } catch (Exception e) {
      return;
    }
    if (bytes == null) {
      return;
    }
    this.ensureCapacity(bytes.length + 2);
    this.writeEntryHeader(key, 7);
    buffer[position++] = (byte)bytes.length;
    buffer[position++] = (byte)((bytes.length >> 8) & 255);
    for (int i = 0; i < bytes.length; i++) {
      buffer[position++] = bytes[i];
    }
  }

  public final void putUtf8String(int key, String value) {
    byte[] bytes;
    try {
      // Stored as type 8, which NmgReader decodes with readUtf8String rather than the
      // default-charset reader used for type 7.
      bytes = value.getBytes("UTF-8");
    } catch (Exception e) {
      return;
    }
    if (bytes == null) {
      return;
    }
    this.ensureCapacity(bytes.length + 2);
    this.writeEntryHeader(key, 8);
    buffer[position++] = (byte)bytes.length;
    buffer[position++] = (byte)((bytes.length >> 8) & 255);
    for (int i = 0; i < bytes.length; i++) {
      buffer[position++] = bytes[i];
    }
  }

  /**
   * Scrambles the internal buffer in place, so it belongs after the last put; a second call would
   * scramble the body again.
   */
  public final byte[] toBytes() {
    buffer[43] = (byte)((entryCount >> 8) & 255);
    buffer[42] = (byte)entryCount;
    buffer[23] = (byte)(position >> 24);
    buffer[22] = (byte)((position >> 16) & 255);
    buffer[21] = (byte)((position >> 8) & 255);
    buffer[20] = (byte)position;
    // scramble everything after the fixed header with a random mode and key
    int i = RandomUtil.nextInt();
    // j is 1 or 2 even for negative draws: -7 % 2 = -1, and abs gives 1, so j = 2. m falls in
    // 1..255: k = 300 gives 45 + 1 = 46, so the XOR key is never zero.
    int j = 1 + Math.abs(i % 2);
    int k = RandomUtil.nextInt();
    int m = 1 + Math.abs(k % 255);
    switch (j) {
    case 1:
      for (int n = 28; n < position; n++) {
        buffer[n] = (byte)~buffer[n];
      }
      break;
    case 2:
      for (int n = 28; n < position; n++) {
        buffer[n] = ((byte)(buffer[n] ^ m));
      }
      break;
    }
    // The mode is stored shifted, as 16 for inversion or 32 for XOR, the values listed in
    // NmgReader's switch.
    buffer[26] = ((byte)(j << 4));
    buffer[27] = ((byte)m);
    // digest of the packet, stored in the reserved header bytes
    Md5Digest md5 = new Md5Digest();
    // Hashes from byte 20 to the end after scrambling, then bytes 32-39 a second time, then
    // trailerKey; bytes before 20 are outside the hash, and the digest is then copied into them at
    // offset 4.
    md5.update(buffer, 20, position - 20);
    md5.update(buffer, 32, 8);
    md5.update(trailerKey, 0, trailerKey.length);
    byte[] digest = md5.digest();
    System.arraycopy(digest, 0, buffer, 4, digest.length);
    // Returns only the written bytes, so the array length matches the length field at 20-23.
    byte[] result = new byte[position];
    System.arraycopy(buffer, 0, result, 0, position);
    return result;
  }
}
