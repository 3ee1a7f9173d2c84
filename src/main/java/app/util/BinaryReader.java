/*
 * Reads values from a byte array in sequence, keeping one cursor that each read moves forward by
 * the bytes it used. Multi-byte numbers are little-endian; each read checks the remaining length
 * first and throws ArrayIndexOutOfBoundsException without moving the cursor. readUTF decodes a
 * given byte count of UTF-8 with up to three bytes per character. close() drops the array, so any
 * later read throws.
 */
package app.util;

import java.io.IOException;

public final class BinaryReader {
    private int position;
    private byte[] data;

    /**
     * A null array is refused with IOException at once, so every read can rely on data being set
     * until close().
     */
    public BinaryReader(byte[] resourceData) throws IOException {
        this.position = 0;
        this.data = null;
        if (resourceData == null) {
            throw new IOException("GdInputStream Resource is null");
        }
        this.data = resourceData;
        this.position = 0;
    }

    public final long readLong() {
        byte[] tempArray = data;
        int offset = position;
        if (offset + 8 > tempArray.length) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("readLong offset(").append(offset).append(" >= bin.length(").append(tempArray.length).append(")").toString());
        }

        position += 8;
        // Bytes combine lowest first: the byte at the old cursor becomes bits 0-7 and the one
        // seven places later bits 56-63; masking with 255 before shifting stops sign extension
        // from setting higher bits.
        return ((long) tempArray[(position - 1)] & 255) << 56 | ((long) tempArray[(position - 2)] & 255) << 48 | ((long) tempArray[(position - 3)] & 255) << 40 | ((long) tempArray[(position - 4)] & 255) << 32 | ((long) tempArray[(position - 5)] & 255) << 24 | ((long) tempArray[(position - 6)] & 255) << 16 | ((long) tempArray[(position - 7)] & 255) << 8 | ((long) tempArray[(position - 8)] & 255) << 0;
    }

    public final int readInt() {
        byte[] tempArray = data;
        int offset = position;

        if (offset + 4 > tempArray.length) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("readInt offset(").append(offset).append(" >= bin.length(").append(tempArray.length).append(")").toString());
        }

        position += 4;
        // Same little-endian order as readLong; the last byte lands in the sign bit, so values
        // from 0x80000000 upward come back negative.
        return ((tempArray[(position - 1)] & 255) << 24) | ((tempArray[(position - 2)] & 255) << 16) | ((tempArray[(position - 3)] & 255) << 8) | ((tempArray[(position - 4)] & 255) << 0);
    }

    public final int readShort() {
        byte[] binData = data;
        int currentPos = position;

        if (currentPos + 2 > binData.length) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("readShort offset(").append(currentPos).append(" >= bin.length(").append(binData.length).append(")").toString());
        }

        position += 2;
        int result = ((binData[(position - 1)] & 255) << 8 | (binData[position - 2] & 255)) << 0;

        // Turns the unsigned 16-bit value into a signed one: low byte 0xFE and high byte 0xFF give
        // 65534, returned as -2.
        if (result > 32767) result -= 65536;

        return result;
    }

    public final int readUnsigned() {
        byte[] binData = data;
        int currentPos = position;
        if (currentPos + 1 > binData.length) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("readUnsigned offset(").append(currentPos).append(") >= bin.length(").append(binData.length).append(")").toString());
        }

        position++;
        // Returns 0 to 255, read at currentPos, the cursor before the increment.
        return binData[currentPos] & 255;
    }

    public final String readUTF(int utflen) {

        byte[] defaultByte = data;
        int currentPos = position;

        // utflen counts bytes, not characters; decoding stops at this end offset.
        int bytesNeeded = currentPos + utflen;

        if (bytesNeeded > defaultByte.length) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append("readUTFString utflen(").append(bytesNeeded).append(") >= bin.length(").append(defaultByte.length).append(")").toString());
        }

        // Each character takes at least one byte, so utflen chars always fit the result;
        // resultIndex gives its real length.
        char[] outputBuffer = new char[utflen];
        int resultIndex = 0;

        // UTF-8 decoding
        int c;
        byte byte2;
        int pos = 0;
        for (pos = currentPos; pos < bytesNeeded; ) {
            c = defaultByte[pos] & 255;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // 0xxxxxxx
                    pos++;
                    outputBuffer[resultIndex++] = (char) c;
                    break;
                case 12:
                case 13:
                    // 110x xxxx 10xx xxxx
                    pos += 2;
                    // A sequence cut off by the end of the range, or a continuation byte not of
                    // the form 10xxxxxx, yields null and leaves the cursor where it was.
                    if (pos > bytesNeeded) return null;
                    byte2 = defaultByte[pos - 1];
                    if ((byte2 & 192) != 128) return null;
                    outputBuffer[resultIndex++] = (char) (((c & 31) << 6) | (byte2 & 63));
                    break;
                case 14:
                    // 1110 xxxx 10xx xxxx 10xx xxxx
                    pos += 3;
                    if (pos > bytesNeeded) {
                        return null;
                    }
                    byte2 = defaultByte[pos - 2];
                    byte byte3 = defaultByte[pos - 1];
                    if ((byte2 & 192) != 128 || (byte3 & 192) != 128) {
                        return null;
                    }
                    // For bytes E4 B8 AD: (4 << 12) | (0x38 << 6) | 0x2D gives 0x4E2D.
                    outputBuffer[resultIndex++] = (char) ((((c & 15) << 12) | ((byte2 & 63) << 6)) | ((byte3 & 63) << 0));
                    break;
                // Lead bytes 0x80-0xBF and 0xF0-0xFF are not decoded: the cursor moves past the
                // whole string and null is returned.
                default:
                    position = bytesNeeded;
                    return null;
            }
        }

        position = bytesNeeded;
        return new String(outputBuffer, 0, resultIndex);
    }

    public final void close() {
        position = 0;
        data = null;
    }

}
