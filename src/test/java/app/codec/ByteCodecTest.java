/*
 * Checks ByteCodec against hand-worked bytes: little-endian ints, shorts and longs, UTF-8 and
 * UTF-16LE string reads by byte count, the digit test and colour packing.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteCodecTest {
  @Test
  public void intsAreLittleEndianAndRoundTrip() {
    byte[] b = ByteCodec.intToBytes(0x12345678);
    // Little-endian puts the lowest byte first, so 0x12345678 is stored as 78 56 34 12.
    assertEquals(0x78, b[0]);
    assertEquals(0x12, b[3]);
    assertEquals(0x12345678, ByteCodec.bytesToInt(b, 0));
    byte[] six = new byte[8];
    // The value comes before the offset, so -2 fills bytes 4 to 7 and bytes 0 to 3 stay zero.
    ByteCodec.writeInt(six, -2, 4);
    assertEquals(-2, ByteCodec.bytesToInt(six, 4));
    assertEquals(0, ByteCodec.bytesToInt(six, 0));
  }

  @Test
  public void shortsAreSignedOrUnsignedByName() {
    byte[] b = {(byte) 0xFE, (byte) 0xFF};
    // FE FF read low byte first is 0xFFFE: -2 as a signed short, 65536 - 2 = 65534 unsigned.
    assertEquals(-2, ByteCodec.bytesToShort(b, 0));
    assertEquals(65534, ByteCodec.readUnsignedShort(b, 0));
  }

  @Test
  public void longsKeepBothHalves() {
    byte[] b = new byte[8];
    ByteCodec.writeInt(b, 0x89ABCDEF, 0);
    ByteCodec.writeInt(b, 0x01234567, 4);
    // The low half has its top bit set, so this only passes if that half is not sign-extended into
    // the high half.
    assertEquals(0x0123456789ABCDEFL, ByteCodec.bytesToLong(b, 0));
  }

  @Test
  public void stringsDecodeByteCounts() throws Exception {
    byte[] utf8 = "x商店".getBytes("UTF-8");
    // Offset 1 skips the one-byte 'x', and the length is a byte count, not a character count.
    assertEquals("商店", ByteCodec.readUtf8String(utf8, 1, utf8.length - 1));
    byte[] utf16 = "角色".getBytes("UTF-16LE");
    assertEquals("角色", ByteCodec.readUnicodeString(utf16, 0, utf16.length));
  }

  @Test
  public void numericAcceptsDigitsAndEmpty() {
    assertTrue(ByteCodec.isNumeric("0123"));
    assertTrue(ByteCodec.isNumeric(""));
    assertFalse(ByteCodec.isNumeric("12a"));
    assertFalse(ByteCodec.isNumeric("-1"));
  }

  @Test
  public void colorsPackEachByteAlone() {
    assertEquals(0x0049B4, ByteCodec.encode(0, 73, 180));
    // 73 and 180 are 0x49 and 0xB4. The bytes (byte) 0xFF are -1, so each one must be masked to 8
    // bits or its sign would spill into the neighbouring bytes.
    assertEquals(0xFF80FF, ByteCodec.encode((byte) 0xFF, (byte) 0x80, (byte) 0xFF));
  }
}
