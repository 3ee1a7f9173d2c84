/*
 * Decodes one received packet into a table of typed values keyed by 16-bit numbers. The
 * constructor runs parseEntries once. It first undoes the body scrambling in place on the caller's
 * own array, then reads the packet type and server id from the header and walks the entry list
 * from offset 48. Each entry is a key, a one-byte value type and a payload: the small read helpers
 * decode one payload, and the array helpers report how many bytes they used through the shared
 * cursor field. The getters then look up a key and return the value only when it holds the
 * expected Java type.
 */
package app.net;

import java.util.Hashtable;

import app.codec.ByteCodec;
import game.packet.PacketFactory;

public final class NmgReader {
  private byte[] data = null;
  /**
   * Maps Integer keys to Integer, Long, String, byte array and array values; a key repeated in the
   * packet keeps its last value because put replaces the earlier one.
   */
  private Hashtable values = new Hashtable();
  /**
   * Bytes consumed by the last array read, including its two-byte count; set by readIntArray,
   * readStringArray and readByteArrays and added to the offset by parseEntries right after each
   * call.
   */
  private int cursor = 0;
  /**
   * Packet type read from offset 28 after unscrambling; stays 0 when data is null or parsing fails
   * before reaching it.
   */
  private int type;

  public NmgReader(byte[] data) {
    if (data != null) {
      this.data = data;
      // Any exception, such as an index out of range on a truncated packet, is printed and
      // swallowed, so entries parsed before the failure stay readable.
      try {
        parseEntries();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final int getType() {
    return type;
  }

  private void parseEntries() {
    // Byte 26 holds the scrambling mode and byte 27 its key; the scrambling covers every byte from
    // 28 on, including type, server id and entry count, so it must be undone before any of them is
    // read.
    int keyType = data[26];
    // data[27] is signed, so key bytes above 127 become negative ints; the byte cast in the XOR
    // keeps only the low 8 bits, giving the same result as an unsigned key.
    int xorKey = data[27];
    // undo the body scrambling
    if ((keyType != 4)
        && (keyType != 32)
        && ((keyType != 2) && (keyType != 32) || (xorKey != 0))) {
      // The condition above skips modes 4 and 32, and skips mode 2 when the key is zero; the
      // switch inverts modes 1 and 16 and XORs modes 2 and 32 with the key.
      switch (keyType) {
        case 1:
        case 16:
          for (int i = 28; i < data.length; i++) {
            data[i] = (byte)~data[i];
          }
          break;
        case 2:
        case 32:
          for (int i = 28; i < data.length; i++) {
            data[i] = ((byte)(data[i] ^ xorKey));
          }
      }
    }
    type = ByteCodec.readUnsignedShort(data, 28);

    // Each parsed packet overwrites the shared static server id in PacketFactory, so the last
    // packet read wins.
    PacketFactory.serverId = ByteCodec.bytesToInt(data, 32);

    // The entry count sits at offset 42 and the first entry at 48, right after the fixed header.
    int entryCount = ByteCodec.readUnsignedShort(data, 42);
    int entryOffset = 48;
    for (int i = 0; i < entryCount; i++) {
      int key = ByteCodec.readUnsignedShort(data, entryOffset);
      entryOffset += 2;
      // After the key and value type, each case must advance entryOffset by exactly the payload
      // size, or the next entry's key would be read from the wrong bytes.
      int valueType = data[(entryOffset++)] & 0xFF;
      switch (valueType) {
        case 0:
          putEntry(new Integer(key), readValue(valueType, entryOffset));
          entryOffset++;
          break;
        case 1:
          putEntry(new Integer(key), readValue(valueType, entryOffset));
          entryOffset += 2;
          break;
        case 2:
        case 5:
          putEntry(new Integer(key), readValue(valueType, entryOffset));
          entryOffset += 4;
          break;
        case 4:
          putEntry(new Integer(key), readValue(valueType, entryOffset));
          entryOffset += 2;
          break;
        case 3:
          putEntry(new Integer(key), readValue(valueType, entryOffset));
          entryOffset++;
          break;
        case 7:
        case 8:
        case 9:
          putEntry(new Integer(key), readString(valueType, entryOffset));
          // Strings carry a two-byte length before their bytes, so a 5-byte string moves the
          // offset by 7.
          entryOffset += ByteCodec.readUnsignedShort(data, entryOffset) + 2;
          break;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
          putEntry(new Integer(key), readIntArray(valueType, entryOffset));
          // readIntArray left its byte count in cursor: type 12 with 3 elements gives 2 + 3 * 4 =
          // 14.
          entryOffset += this.cursor;
          break;
        case 20:
          Long longValue = new Long(ByteCodec.bytesToLong(data, entryOffset));
          putEntry(new Integer(key), longValue);
          entryOffset += 8;
          break;
        case 21:
          int arrayCount = ByteCodec.readUnsignedShort(data, entryOffset);
          entryOffset += 2;
          Long[] longArray = null;
          // With a zero count the array stays null and putEntry drops it, so getLongArray returns
          // null rather than an empty array.
          if (arrayCount > 0) {
            longArray = new Long[arrayCount];
            for (int j = 0; j < longArray.length; j++) {
              longArray[j] = new Long(ByteCodec.bytesToLong(data, entryOffset));
              entryOffset += 8;
            }
          }
          putEntry(new Integer(key), longArray);
          break;
        case 17:
        case 18:
        case 19:
          putEntry(new Integer(key), readStringArray(valueType, entryOffset));
          entryOffset += this.cursor;
          break;
        case 16:
          putEntry(new Integer(key), readByteArrays(entryOffset));
          entryOffset += this.cursor;
          break;
        case 6:
          // Type 6 uses a two-byte length, while type 22 below uses a four-byte length for larger
          // blobs.
          int byteCount = ByteCodec.readUnsignedShort(data, entryOffset);
          byte[] bytes = new byte[byteCount];
          System.arraycopy(data, entryOffset + 2, bytes, 0, byteCount);
          putEntry(new Integer(key), bytes);
          entryOffset += ByteCodec.readUnsignedShort(data, entryOffset) + 2;
          break;
        case 22:
          int blobLength = ByteCodec.bytesToInt(data, entryOffset);
          entryOffset += 4;
          byte[] blobData = new byte[blobLength];
          System.arraycopy(data, entryOffset, blobData, 0, blobLength);
          entryOffset += blobLength;
          putEntry(new Integer(key), blobData);
      }
    }
  }

  /**
   * Null values are not stored, so a read that fell through to null leaves the key absent.
   */
  private void putEntry(Integer key, Object value) {
    if (value != null) {
      values.put(key, value);
    }
  }

  /**
   * Types 7, 8 and 9 choose the ByteCodec decoder for the bytes after the two-byte length; any
   * other type yields null.
   */
  private String readString(int type, int offset) {
    int length = ByteCodec.readUnsignedShort(data, offset);
    switch (type) {
      case 7:
        return ByteCodec.readString(data, offset + 2, length);
      case 8:
        return ByteCodec.readUtf8String(data, offset + 2, length);
      case 9:
        return ByteCodec.readUnicodeString(data, offset + 2, length);
    }
    return null;
  }

  /**
   * Types 0 and 3 both read one byte: 0 sign-extends and 3 masks, so byte 0xFF gives -1 or 255.
   * Type 1 goes through bytesToShort, type 4 through readUnsignedShort, and types 2 and 5 through
   * bytesToInt.
   */
  private Integer readValue(int type, int offset) {
    int i;
    switch (type) {
      case 0:
        i = data[offset];
        break;
      case 1:
        i = ByteCodec.bytesToShort(data, offset);
        break;
      case 2:
        i = ByteCodec.bytesToInt(data, offset);
        break;
      case 3:
        i = data[offset] & 0xFF;
        break;
      case 4:
        i = ByteCodec.readUnsignedShort(data, offset);
        break;
      case 5:
        i = ByteCodec.bytesToInt(data, offset);
        break;
      default:
        return null;
    }
    return new Integer(i);
  }

  /**
   * Returns null when the key is missing or holds another type, for example a key stored as
   * Integer.
   */
  public final String getString(int key) {
    Object value = values.get(new Integer(key));
    if (value == null) {
      return null;
    }
    if ((value instanceof String)) {
      return (String)value;
    }
    return null;
  }

  public final Long getLong(int key) {
    Object value = values.get(new Integer(key));
    if (value == null) {
      return null;
    }
    if ((value instanceof Long)) {
      return (Long)value;
    }
    return null;
  }

  public final Long[] getLongArray(int key) {
    Object value = values.get(new Integer(key));
    if (value == null) {
      return null;
    }
    if ((value instanceof Long[])) {
      return (Long[])value;
    }
    return null;
  }

  /**
   * Returns 0 when the key is absent or not an Integer, so a stored 0 and a missing key look the
   * same.
   */
  public final int getInt(int key) {
    Object value;
    if (
        ((value = values.get(new Integer(key))) != null)
            && ((value instanceof Integer))) {
      return ((Integer)value).intValue();
    }
    return 0;
  }

  public final byte[] getBytes(int key) {
    Object value = values.get(new Integer(key));
    if (value == null) {
      return null;
    }
    if ((value instanceof byte[])) {
      return (byte[])value;
    }
    return null;
  }

  public final String[] getStringArray(int key) {
    Object value = values.get(new Integer(key));
    if (value == null) {
      return null;
    }
    if ((value instanceof String[])) {
      return (String[])value;
    }
    return null;
  }

  public final int[] getIntArray(int key) {
    Object value = values.get(new Integer(key));
    if (value == null) {
      return null;
    }
    if ((value instanceof int[])) {
      return (int[])value;
    }
    return null;
  }

  /**
   * Reads a two-byte count, then that many elements of 1, 2 or 4 bytes by type; type 10
   * sign-extends its byte and 13 keeps it unsigned. cursor ends as the total bytes used.
   */
  private int[] readIntArray(int type, int offset) {
    int i = ByteCodec.readUnsignedShort(data, offset);
    int[] result = new int[i];
    this.cursor = 2;
    for (int j = 0; j < i; j++) {
      switch (type) {
        case 10:
          result[j] = data[(offset + this.cursor)];
          this.cursor += 1;
          break;
        case 11:
          result[j] = ByteCodec.bytesToShort(data, offset + this.cursor);
          this.cursor += 2;
          break;
        case 12:
          result[j] = ByteCodec.bytesToInt(data, offset + this.cursor);
          this.cursor += 4;
          break;
        case 13:
          result[j] = (data[offset + this.cursor] & 0xFF);
          this.cursor += 1;
          break;
        case 14:
          result[j] = ByteCodec.readUnsignedShort(data, offset + this.cursor);
          this.cursor += 2;
          break;
        case 15:
          result[j] = ByteCodec.bytesToInt(data, offset + this.cursor);
          this.cursor += 4;
          break;
        default:
          return null;
      }
    }
    return result;
  }

  /**
   * Each element has its own two-byte length, so strings of 3 and 4 bytes leave cursor at 2 + (2 +
   * 3) + (2 + 4) = 13.
   */
  private String[] readStringArray(int type, int offset) {
    int i = ByteCodec.readUnsignedShort(data, offset);
    String[] result = new String[i];
    this.cursor = 2;
    for (int j = 0; j < i; j++) {
      int k = ByteCodec.readUnsignedShort(data, offset + this.cursor);
      this.cursor += 2;
      switch (type) {
        case 17:
          result[j] = ByteCodec.readString(data, offset + this.cursor, k);
          break;
        case 18:
          result[j] = ByteCodec.readUtf8String(data, offset + this.cursor, k);
          break;
        case 19:
          result[j] = ByteCodec.readUnicodeString(data, offset + this.cursor, k);
          break;
        default:
          return null;
      }
      this.cursor += k;
    }
    return result;
  }

  /**
   * Same layout as readStringArray, but each element is copied as raw bytes.
   */
  private byte[][] readByteArrays(int offset) {
    int i = ByteCodec.readUnsignedShort(data, offset);
    byte[][] result = new byte[i][];
    this.cursor = 2;
    for (int j = 0; j < i; j++) {
      int k = ByteCodec.readUnsignedShort(data, offset + this.cursor);
      this.cursor += 2;
      result[j] = new byte[k];
      System.arraycopy(data, offset + this.cursor, result[j], 0, k);
      this.cursor += k;
    }
    return result;
  }
}
