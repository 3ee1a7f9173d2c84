/*
 * Accepts only records exactly 4 bytes long whose int, decoded from offset 0, equals the id given
 * to the constructor; the keyed-bytes methods use it to find id records.
 */
package app.recordstore;

import javax.microedition.rms.RecordFilter;

import app.codec.ByteCodec;

final class RecordIdFilter implements RecordFilter {

    public RecordIdFilter(RecordStoreHelper recordStoreHelper, int id) {
        this.recordId = id;
    }

    public final boolean matches(byte[] data) {
        if (data.length != 4) {
            return false;
        }
        int recId = ByteCodec.bytesToInt(data, 0);
        if (recId != recordId) {
            return false;
        } else {
            return true;
        }
    }

    private int recordId;
}
