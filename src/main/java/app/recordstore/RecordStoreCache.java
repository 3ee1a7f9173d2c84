/*
 * Keeps typed values in a MIDP record store under string keys, and separately pairs integer keys
 * with byte records. Each string-keyed method reopens the named store if it is closed. It then
 * walks a full record enumeration to find the record whose leading UTF string equals the key,
 * reads or writes through Data streams over byte arrays, and closes the store again, so the store
 * stays closed between these calls. Saves overwrite the first matching record or append a new one,
 * while loads scan every record and keep the last match. The keyed-bytes methods keep a 4-byte key
 * record directly before its data record. The store name, open flag, record store, last key and an
 * enumeration are inherited fields shared by these methods.
 */
package app.recordstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.codec.ByteCodec;

public final class RecordStoreCache extends RecordStoreHelper {
    public RecordStoreCache() {}

    public RecordStoreCache(String storeName) {
        super(storeName);
    }

    /**
     * Every string-keyed method starts here because each one ends by closing the store. If the
     * open fails, the open flag stays down and recordStore keeps whatever it held before, since
     * open assigns it only after openRecordStore returns.
     */
    private void reopen() {
        if (super.storeName != null && !super.isOpen)
            open(super.storeName);
    }

    /**
     * Guards close so that a store which is already closed, or was never opened, is not closed a
     * second time.
     */
    public final void closeIfOpen() {
        if (super.isOpen)
            close();
    }

    // =========================== Public Methods ==============================
    public final void open(String recordStoreName) {
        // The name is saved before the open is tried, so a failed open still leaves a name for
        // reopen to retry later. Any exception is swallowed and leaves isOpen as it was.
        try {
            super.storeName = recordStoreName;
            // The true flag creates the store when no store by this name exists yet.
            super.recordStore = RecordStore.openRecordStore(recordStoreName, true);
            super.isOpen = true;
        } catch (Exception e) {
        }
    }

    public final void close() {
        // Any failure to close is swallowed, and isOpen then stays true.
        try {
            super.recordStore.closeRecordStore();
            super.isOpen = false;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the space left in the record store, or -1 if it cannot be read.
     */
    public final int availableSize() {
        // The figure is read from a freshly reopened store, which is closed again afterwards. A
        // null or unusable store throws inside the try, and -1 is returned.
        reopen();
        int size = -1;
        try {
            size = super.recordStore.getSizeAvailable();
        } catch (Exception e) {
        }
        closeIfOpen();
        return size;
    }

    /**
     * Store a String array value with the specified key.
     * 
     * @param key the key to be used to reference this object
     * @param value the String array to save
     * @exception NullPointerException if the value is null or empty or the store is not available
     */
    public final void saveStrings(String key, String[] value) {
        reopen();
        super.keyName = key;
        int index = 0;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;
        DataOutputStream dataOutput = null;

        // An empty array is rejected the same as null, so a list of zero strings cannot be stored.
        // The check runs after reopen, so a store that never opened shows up here as a
        // NullPointerException.
        if (value == null || value.length == 0 || super.recordStore == null)
            throw new NullPointerException();

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(outStream);

            // Record layout: UTF key, int count, then each string as UTF. For key "k" and {"a",
            // "bc"} this is 3 + 4 + 3 + 4 = 14 bytes, since writeUTF adds a 2-byte length to each
            // string.
            dataOutput.writeUTF(key);
            dataOutput.writeInt(value.length);
            for (index = 0; index < value.length; index++)
                dataOutput.writeUTF(value[index]);

            byte[] recordData = outStream.toByteArray();

            // A null filter and comparator enumerate every record in an order the API does not
            // define. With keepUpdated false the ids are a snapshot taken now.
            enumeration = super.recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                byte[] buffer = super.recordStore.getRecord(nextId);

                // Only the leading key is decoded to test for a match; the rest of the record is
                // ignored.
                dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                String keyRead = dataInput.readUTF();
                dataInput.close();

                // The first match in enumeration order is overwritten in place, keeping its record
                // id. The store is closed before returning, and the finally block still destroys
                // the enumeration.
                if (keyRead != null && keyRead.equals(key)) {
                    super.recordStore.setRecord(nextId, recordData, 0, recordData.length);
                    dataOutput.close();
                    closeIfOpen();
                    return;
                }
            }

            // No record carries the key, so a new record is appended.
            super.recordStore.addRecord(recordData, 0, recordData.length);
            dataOutput.close();
        } catch (Exception e) {
            // A failure is printed and swallowed, and the close below still runs, so the caller
            // gets no signal that the write failed.
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
    }

    /**
     * Store a String value with the specified key.
     * 
     * @param key the key to be used to reference this object
     * @param value the String to save
     * @exception NullPointerException if the value is null or the store is not available
     */
    public final void saveString(String key, String value) {
        reopen();
        super.keyName = key;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;
        DataOutputStream dataOutput = null;

        // An empty string is accepted here, unlike an empty array in saveStrings.
        if (value == null || super.recordStore == null)
            throw new NullPointerException();

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(outStream);

            // Layout: UTF key, then UTF value. Key "name" with value "x" gives 6 + 3 = 9 bytes.
            // writeUTF rejects any string that encodes to more than 65535 bytes, and that error
            // lands in the catch below.
            dataOutput.writeUTF(key);
            dataOutput.writeUTF(value);

            byte[] recordData = outStream.toByteArray();

            enumeration = super.recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                byte[] buffer = super.recordStore.getRecord(nextId);

                dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                String keyRead = dataInput.readUTF();
                dataInput.close();

                if (keyRead != null && keyRead.equals(key)) {
                    super.recordStore.setRecord(nextId, recordData, 0, recordData.length);
                    dataOutput.close();
                    closeIfOpen();
                    return;
                }
            }

            super.recordStore.addRecord(recordData, 0, recordData.length);
            dataOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
    }

    /**
     * Store a byte array with the specified key.
     * 
     * @param key the key to be used to reference this object
     * @param object the byte array to save
     * @exception NullPointerException if the byte array is null or the store is not available
     */
    public final void saveBytes(String key, byte[] object) {
        reopen();
        super.keyName = key;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;
        DataOutputStream dataOutput = null;

        if (object == null || super.recordStore == null)
            throw new NullPointerException();

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(outStream);

            // Layout: UTF key, int length, then the raw bytes. Key "k" with 5 bytes gives 3 + 4 +
            // 5 = 12 bytes. An empty array is stored with a length of 0.
            dataOutput.writeUTF(key);
            dataOutput.writeInt(object.length);
            dataOutput.write(object, 0, object.length);

            byte[] recordData = outStream.toByteArray();
            enumeration = super.recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                byte[] buffer = super.recordStore.getRecord(nextId);

                dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                String keyRead = dataInput.readUTF();
                dataInput.close();

                if (keyRead != null && keyRead.equals(key)) {
                    super.recordStore.setRecord(nextId, recordData, 0, recordData.length);
                    dataOutput.close();
                    closeIfOpen();
                    return;
                }
            }
            super.recordStore.addRecord(recordData, 0, recordData.length);
            dataOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
    }

    /**
     * Store an integer with the specified key.
     * 
     * @param key the key to be used to reference this object
     * @param value the integer to save
     * @exception NullPointerException if the store is not available
     */
    public final void saveInt(String key, int value) {
        reopen();
        super.keyName = key;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;
        DataOutputStream dataOutput = null;

        if (super.recordStore == null)
            throw new NullPointerException();

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(outStream);

            // Layout: UTF key, then a 4-byte big-endian int. Key "count" gives 7 + 4 = 11 bytes.
            dataOutput.writeUTF(key);
            dataOutput.writeInt(value);

            byte[] recordData = outStream.toByteArray();

            enumeration = super.recordStore.enumerateRecords(null, null, false);
            // The count check only skips the scan on an empty store; the method then falls through
            // to addRecord.
            if (enumeration.numRecords() > 0) {
                while (enumeration.hasNextElement()) {
                    int nextId = enumeration.nextRecordId();
                    byte[] buffer = super.recordStore.getRecord(nextId);

                    dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                    String keyRead = dataInput.readUTF();
                    dataInput.close();

                    if (keyRead != null && keyRead.equals(key)) {
                        super.recordStore.setRecord(nextId, recordData, 0, recordData.length);
                        dataOutput.close();
                        closeIfOpen();
                        return;
                    }
                }
            }

            super.recordStore.addRecord(recordData, 0, recordData.length);
            dataOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
    }

    public final void saveLong(String key, Long value) {
        reopen();
        super.keyName = key;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;
        DataOutputStream dataOutput = null;

        if (super.recordStore == null)
            throw new NullPointerException();

        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(outStream);

            // A null value fails at longValue inside the try, so it is printed and nothing is
            // written. Key "t" gives 3 + 8 = 11 bytes.
            dataOutput.writeUTF(key);
            dataOutput.writeLong(value.longValue());

            byte[] recordData = outStream.toByteArray();

            enumeration = super.recordStore.enumerateRecords(null, null, false);

            if (enumeration.numRecords() > 0) {
                while (enumeration.hasNextElement()) {
                    int nextId = enumeration.nextRecordId();
                    byte[] buffer = super.recordStore.getRecord(nextId);

                    dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                    String keyRead = dataInput.readUTF();
                    dataInput.close();

                    if (keyRead != null && keyRead.equals(key)) {
                        super.recordStore.setRecord(nextId, recordData, 0, recordData.length);
                        dataOutput.close();
                        closeIfOpen();
                        return;
                    }
                }
            }

            super.recordStore.addRecord(recordData, 0, recordData.length);
            dataOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
    }

    public final String[] loadStrings(String key) {
        reopen();
        super.keyName = key;
        int index = 0;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;
        String[] stringArray = null;
        // The null check follows reopen, so it reports a store that could never be opened.
        if (super.recordStore == null)
            throw new NullPointerException();

        try {
            enumeration = super.recordStore.enumerateRecords(null, null, false);

            // The scan does not stop at a match, so when several records share the key, the one
            // enumerated last supplies the result. The method returns null when no record matches.
            while (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                byte[] buffer = super.recordStore.getRecord(nextId);

                dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                String keyRead = dataInput.readUTF();
                dataInput.close();

                if (keyRead != null && keyRead.equals(key)) {
                    // Reads the count written by saveStrings, then that many UTF strings in order.
                    int arraySize = dataInput.readInt();
                    stringArray = new String[arraySize];
                    for (index = 0; index < arraySize; index++)
                        stringArray[index] = dataInput.readUTF();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
        return stringArray;
    }

    public final String loadString(String key) {
        reopen();
        super.keyName = key;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;
        // Stays null when no record matches, so null means the key is missing, not an empty
        // string.
        String stringValue = null;
        if (super.recordStore == null)
            throw new NullPointerException();

        try {
            enumeration = super.recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                byte[] buffer = super.recordStore.getRecord(nextId);

                dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                String keyRead = dataInput.readUTF();
                dataInput.close();

                // The value is the second UTF string, matching the layout written by saveString.
                if (keyRead != null && keyRead.equals(key))
                    stringValue = dataInput.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
        return stringValue;
    }

    public final byte[] loadBytes(String key) {
        reopen();
        super.keyName = key;
        byte[] outBuffer = null;
        int readCount = 0, index = 0;
        DataInputStream dataInput = null;
        RecordEnumeration enumeration = null;

        if (super.recordStore == null)
            throw new NullPointerException();

        try {
            enumeration = super.recordStore.enumerateRecords(null, null, false);
            // The count check only skips the scan when the store is empty; outBuffer then stays
            // null.
            if (enumeration.numRecords() > 0) {
                while (enumeration.hasNextElement()) {
                    int nextId = enumeration.nextRecordId();
                    byte[] buffer = super.recordStore.getRecord(nextId);

                    dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                    String keyRead = dataInput.readUTF();
                    dataInput.close();

                    if (keyRead != null && keyRead.equals(key)) {
                        // The length prefix sizes the buffer. A stored length of 0 yields an empty
                        // array, not null.
                        int objectCount = dataInput.readInt();
                        outBuffer = new byte[objectCount];
                        index = 0;
                        // read may return fewer bytes than asked, so the loop repeats until the
                        // buffer is full. With 10 stored bytes, one read normally returns 10,
                        // index becomes 10 and the loop ends. If -1 comes first, the unread tail
                        // stays zero.
                        while (index < outBuffer.length) {
                            if ((readCount = dataInput.read(outBuffer, index, outBuffer.length - index)) == -1)
                                break;
                            else
                                index += readCount;
                        }
                        dataInput.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
        return outBuffer;
    }

    public final int loadInt(String key, int defaultValue) {
        reopen();
        super.keyName = key;
        // The caller's default is returned when no record matches or when the scan fails before
        // reaching a match.
        int intValue = defaultValue;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;

        if (super.recordStore == null)
            throw new NullPointerException();

        try {
            enumeration = super.recordStore.enumerateRecords(null, null, false);

            if (enumeration.numRecords() > 0) {
                while (enumeration.hasNextElement()) {
                    int nextId = enumeration.nextRecordId();
                    byte[] buffer = super.recordStore.getRecord(nextId);

                    dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                    String keyRead = dataInput.readUTF();
                    dataInput.close();

                    if (keyRead != null && keyRead.equals(key)) {
                        // Reads the 4-byte int that follows the key, as written by saveInt.
                        int storedValue = dataInput.readInt();
                        intValue = storedValue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
        return intValue;
    }

    public final Long loadLong(String key, Long defaultValue) {
        reopen();
        super.keyName = key;
        // The default object is returned unchanged when nothing matches, and a null default is
        // allowed.
        Long longValue = defaultValue;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;

        if (super.recordStore == null)
            throw new NullPointerException();

        try {
            enumeration = super.recordStore.enumerateRecords(null, null, false);

            if (enumeration.numRecords() > 0) {
                while (enumeration.hasNextElement()) {
                    int nextId = enumeration.nextRecordId();
                    byte[] buffer = super.recordStore.getRecord(nextId);

                    dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                    String keyRead = dataInput.readUTF();
                    dataInput.close();

                    if (keyRead != null && keyRead.equals(key)) {
                        // Reads the 8-byte long written by saveLong and boxes it.
                        Long storedValue = new Long(dataInput.readLong());
                        longValue = storedValue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
        return longValue;
    }

    public final int getInt(String key) {
        // A stored 0 and a missing key both return 0, so the two cases cannot be told apart here.
        return loadInt(key, 0);
    }

    public final Long getLong(String key) {
        // As with getInt, a missing key and a stored zero both give 0.
        return loadLong(key, new Long(0L));
    }

    public final void delete(String key) {
        reopen();
        super.keyName = key;
        RecordEnumeration enumeration = null;
        DataInputStream dataInput = null;

        if (super.recordStore == null)
            throw new NullPointerException();

        try {
            enumeration = super.recordStore.enumerateRecords(null, null, false);
            // The snapshot enumeration lets records be deleted during the walk without disturbing
            // the ids still to come. Every record with the key is removed, not just the first.
            while (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                byte[] buffer = super.recordStore.getRecord(nextId);
                dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
                String keyRead = dataInput.readUTF();
                dataInput.close();
                if (keyRead != null && keyRead.equals(key))
                    super.recordStore.deleteRecord(nextId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }
        closeIfOpen();
    }

    /**
     * Save or update data at a given key and store id. The key is kept in one
     * record and the data in the record with the following id.
     * 
     * @param key the numeric key of the entry
     * @param storeId the id of the store to open
     * @param data the bytes to save
     * @return true if the data was written
     */
    public final synchronized boolean putKeyedBytes(int key, int storeId, byte[] data) {
        boolean done = false;
        openStoreById(storeId);
        int bytesAvailable = 0;
        RecordEnumeration enumeration = null;
        byte[] keyBytes = ByteCodec.intToBytes(key);

        try {
            // There must be room for the data plus the 4-byte key record. For 100 data bytes, at
            // least 104 must be available; otherwise false is returned and the store is left
            // untouched.
            if ((bytesAvailable = super.recordStore.getSizeAvailable()) < data.length + 4)
                done = false;
            else {
                enumeration = super.recordStore.enumerateRecords(null, null, false);

                while (enumeration.hasNextElement()) {
                    int nextId = enumeration.nextRecordId();
                    byte[] buffer = super.recordStore.getRecord(nextId);
                    int keyRead;
                    // Only 4-byte records are key records, as RecordIdFilter has it; a data
                    // record, empty or of another length, is passed over.
                    if (buffer != null && buffer.length == 4 && (keyRead = ByteCodec.bytesToInt(buffer, 0)) == key) {
                        // nextId++ rewrites the key record at its own id and then steps to the
                        // following id, where the data lives. The loop keeps going after a match,
                        // so every key record with this key has its following record replaced.
                        super.recordStore.setRecord(nextId++, keyBytes, 0, keyBytes.length);
                        super.recordStore.setRecord(nextId, data, 0, data.length);
                        done = true;
                    }
                }

                if (!done) {
                    // Key and data are appended back to back. MIDP gives each new record the next
                    // id, so the data sits at the key's id plus one, the pairing that
                    // getKeyedRecord reads back.
                    super.recordStore.addRecord(keyBytes, 0, keyBytes.length);
                    super.recordStore.addRecord(data, 0, data.length);
                    done = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }

        // The store is closed unconditionally here, not through closeIfOpen, and a failed close is
        // swallowed.
        close();
        // Returns false when space ran short or an exception came before the write completed.
        return done;
    }

    /**
     * Get the byte data stored at a particular key and store id
     * 
     * @param key the numeric key of the entry
     * @param storeId the id of the store to open
     * @return the stored bytes, or null if the key was not found
     */
    public final synchronized byte[] getKeyedRecord(int key, int storeId) {
        byte[] buffer = null;
        openStoreById(storeId);
        RecordEnumeration enumeration = null;

        try {
            enumeration = super.recordStore.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                byte[] record = super.recordStore.getRecord(nextId);
                int keyRead;

                // Only 4-byte records are tested as keys. On a match, the record at the following
                // id is taken as the data. The scan continues, so the last matching key wins.
                if (record != null && record.length == 4 && (keyRead = ByteCodec.bytesToInt(record, 0)) == key) {
                    buffer = super.recordStore.getRecord(++nextId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (enumeration != null)
                enumeration.destroy();
        }

        close();
        // Returns null when no key record matches or the read fails.
        return buffer;
    }

    /**
     * Like putKeyedBytes, but works on the store that is already open,
     * leaves it open and passes record store errors to the caller.
     * 
     * @param key the numeric key of the entry
     * @param data the bytes to save
     * @return true if the data was written
     */
    public final synchronized boolean putKeyedBytesLazy(int key, byte[] data) throws RecordStoreException {
        boolean done = false;
        int bytesAvailable = 0;
        byte[] keyBytes = ByteCodec.intToBytes(key);

        // Works on whatever store recordStore already holds, so the caller must have opened it.
        // Record store errors are not caught and reach the caller. The space rule is the same as
        // in putKeyedBytes: data length plus 4.
        if ((bytesAvailable = super.recordStore.getSizeAvailable()) < data.length + 4)
            done = false;
        else {
            // The enumeration is stored in the inherited field; the one an earlier call left there
            // is destroyed first, and release destroys the last.
            if (super.enumeration != null)
                super.enumeration.destroy();
            super.enumeration = super.recordStore.enumerateRecords(null, null, false);

            while (super.enumeration.hasNextElement()) {
                int nextId = super.enumeration.nextRecordId();
                byte[] buffer = super.recordStore.getRecord(nextId);
                int keyRead;
                // Same key-and-data pairing as putKeyedBytes: a match rewrites the key, then the
                // record after it.
                if (buffer != null && buffer.length == 4 && (keyRead = ByteCodec.bytesToInt(buffer, 0)) == key) {
                    super.recordStore.setRecord(nextId++, keyBytes, 0, keyBytes.length);
                    super.recordStore.setRecord(nextId, data, 0, data.length);
                    done = true;
                }
            }
            if (!done) {
                // Appends key then data, relying on consecutive record ids as putKeyedBytes does.
                super.recordStore.addRecord(keyBytes, 0, keyBytes.length);
                super.recordStore.addRecord(data, 0, data.length);
                done = true;
            }
        }

        // The store and the enumeration are both left open for later calls.
        return done;
    }
}
