/*
 * Writes a packet holding every entry type with NmgWriter and reads it back through
 * NmgStreamParser. The parser keeps incomplete bytes between readPackets calls, so a packet cut
 * across two streams comes out whole on the later call. A second test feeds reads that return
 * fewer bytes than asked and checks that neither packet is lost.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NmgPacketTest {
  /** A packet of every entry type, scrambled by inversion (the mode NmgReader undoes). */
  private static byte[] writePacket() {
    // Writes fresh packets until one has 0x10 at byte 26, the case named in the comment above. The
    // loop ends only when some new writer produces that byte.
    while (true) {
      NmgWriter w = new NmgWriter(21000, 7, (short) 3);
      w.putByte(1, -5);
      w.putShort(2, 300);
      w.putInt(3, -70000);
      w.putLong(4, new Long(1234567890123L));
      w.putIntArray(5, new int[] {1, -2, 3});
      w.putLongArray(6, new Long[] {new Long(9), new Long(-9)});
      w.putBytes(7, new byte[] {1, 2, 3});
      w.putString(8, "abc");
      w.putUtf8String(9, "角色名");
      byte[] bytes = w.toBytes();
      if (bytes[26] == 0x10) {
        return bytes;
      }
    }
  }

  @Test
  public void packetReadsBackThroughTheStreamParser() throws Exception {
    byte[] first = writePacket();
    byte[] second = writePacket();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(first);
    // Only the first 30 bytes of the second packet go in, so the parser must hold them back.
    stream.write(second, 0, 30);
    NmgStreamParser parser = new NmgStreamParser();
    NmgReader[] readers = parser.readPackets(new ByteArrayInputStream(stream.toByteArray()));
    assertEquals(1, readers.length);
    NmgReader r = readers[0];
    assertEquals(21000, r.getType());
    // getInt also reads the byte and short entries, keeping their sign.
    assertEquals(-5, r.getInt(1));
    assertEquals(300, r.getInt(2));
    assertEquals(-70000, r.getInt(3));
    assertEquals(1234567890123L, r.getLong(4).longValue());
    assertArrayEquals(new int[] {1, -2, 3}, r.getIntArray(5));
    // Long arrays carry sets of ids, written last element first.
    assertEquals(Arrays.asList(new Long[] {new Long(-9), new Long(9)}), Arrays.asList(r.getLongArray(6)));
    assertArrayEquals(new byte[] {1, 2, 3}, r.getBytes(7));
    assertEquals("abc", r.getString(8));
    assertEquals("角色名", r.getString(9));
    // A key that was never put gives null.
    assertNull(r.getString(99));

    // The rest of the second packet arrives later and completes it.
    NmgReader[] rest = parser.readPackets(new ByteArrayInputStream(second, 30, second.length - 30));
    assertEquals(1, rest.length);
    // The lone packet is the second one, completed by the bytes held from the earlier call.
    assertEquals("abc", rest[0].getString(8));
  }

  @Test
  public void shortReadsAndAHeaderSplitAcrossReadsLoseNothing() throws Exception {
    byte[] second = writePacket();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(writePacket());
    // Ten bytes of the second packet go into this stream; the rest comes from a separate stream on
    // the last pass.
    stream.write(second, 0, 10);
    // The socket reads fewer bytes than available() said were there.
    ByteArrayInputStream halves = new ByteArrayInputStream(stream.toByteArray()) {
      public int read(byte[] b) {
        // Each read returns at most half the buffer, and always at least one byte.
        return read(b, 0, Math.max(1, b.length / 2));
      }
    };
    NmgStreamParser parser = new NmgStreamParser();
    List<NmgReader> got = new ArrayList<NmgReader>();
    // Eleven passes read the short-reading stream, and the twelfth supplies the rest of the second
    // packet.
    for (int i = 0; i < 12; i++) {
      NmgReader[] read = parser.readPackets(i < 11 ? halves : new ByteArrayInputStream(second, 10, second.length - 10));
      // A null result is counted as no packets.
      got.addAll(Arrays.asList(read == null ? new NmgReader[0] : read));
    }
    assertEquals(2, got.size());
    assertEquals("abc", got.get(0).getString(8));
    assertEquals("abc", got.get(1).getString(8));
  }
}
