/*
 * Splits a socket byte stream into whole packets and hands each one to NmgReader. Each readPackets
 * call appends whatever bytes are available and scans the combined data for the four-byte header
 * marker. It cuts out every packet whose length field, 20 bytes after the marker, is covered by
 * the data, and keeps any trailing partial packet in buffer for the next call.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.SocketConnection;

import app.codec.ByteCodec;
import game.GameConfig;

public final class NmgStreamParser {
  /**
   * Holds bytes carried over between calls: a partial packet, or data shorter than a header.
   */
  private ByteArrayOutputStream buffer;
  private Vector packets = new Vector(20);
  private int packetLength = 0;
  private int packetStart = 0;
  private int totalLength = 0;

  public NmgStreamParser() {
    this.buffer = new ByteArrayOutputStream(4096);
  }

  public final NmgReader[] readPackets(InputStream in)
      throws IOException {
    NmgReader[] readers = null;
    int i;
    // available() lets the call avoid blocking when nothing has arrived; bytes carried over from
    // earlier calls are still parsed.
    if ((i = in.available()) != 0) {
      byte[] chunk = new byte[i];
      if ((i = in.read(chunk)) > 0) {
        buffer.write(chunk, 0, i);
      }
    }
    byte[] data = buffer.toByteArray();
    buffer.reset();
    // Below 48 bytes no full header can exist, so everything is put back and null is returned.
    if (data.length < 48) {
      buffer.write(data);
      return null;
    }
      totalLength = data.length;
      packetStart = 0;
      while (true) {
        boolean found = false;
        // look for the next "NMGM" header with a complete length field
        for (int j = packetStart; j < data.length - 3; j++) {
          if ((data[j] == 78) && (data[(j + 1)] == 77)
              && (data[(j + 2)] == 71) && (data[(j + 3)] == 77)) {
            packetStart = j;
            // Reading the length field needs 24 bytes from the marker; a marker closer to the end
            // counts as not found, so it is kept for the next call.
            if (j + 24 <= data.length) {
              packetLength = ByteCodec.bytesToInt(data, j + 20);
              found = true;
            }
            break;
          }
        }
        if (!found) {
          // keep a header not yet complete, or its first bytes, for the next read
          buffer.write(data, packetStart, data.length - packetStart);
          break;
        }
        if (packetLength < 48) {
          // not a usable header, resume the search after it
          packetStart++;
          continue;
        }
        if (packetLength > data.length - packetStart) {
          if (packetLength <= data.length - packetStart) {
            break;
          }
          // keep the incomplete packet for the next read
          buffer.write(data, packetStart, data.length - packetStart);
          break;
        }
        byte[] packet = new byte[packetLength];
        System.arraycopy(data, packetStart, packet, 0, packetLength);
        packetStart += packetLength;
        // Adds to the running received-byte count shared through GameConfig.
        GameConfig.bytesReceived += packetLength;
        packets.addElement(packet);
      }
    if (packets.size() > 0) {
      readers = new NmgReader[packets.size()];
      // Filling from the last index keeps readers in arrival order; the vector is then cleared so
      // the next call starts empty.
      for (int k = packets.size(); --k >= 0;) {
        readers[k] = new NmgReader((byte[])packets.elementAt(k));
      }
      packets.removeAllElements();
    }
    return readers;
  }

  /**
   * Length field of the last header examined, which may belong to a packet still waiting for
   * bytes.
   */
  public final int getPacketLength() {
    return packetLength;
  }

  public final int getTotalLength() {
    return totalLength;
  }

  /**
   * Closes input, then output, then the connection; an IOException stops the later closes and is
   * only printed.
   */
  public static void closeQuietly(SocketConnection socketConnection,
      InputStream in, OutputStream out) {
    try {
      if (in != null) {
        in.close();
      }
      if (out != null) {
        out.close();
      }
      if (socketConnection != null) {
        socketConnection.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
