/*
 * Key-value persistence over a J2ME RecordStore, where each keyed record starts with its key
 * written as a UTF string and is followed by the value. The helper is itself the RecordFilter:
 * each save, load and delete first sets keyName, then enumerates with this helper as the filter,
 * so that matches compares each record's leading string with that field, and works on the first id
 * the enumeration yields or appends a new record. When GameConfig.firstRun is set, reopen and
 * closeIfOpen wrap each keyed call in an open and close of the named store; otherwise the handle
 * from an earlier open stays in use. A second scheme stores a 4-byte id record directly followed
 * by its data record, found through RecordIdFilter and reached as id record plus one.
 */
package app.recordstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.codec.ByteCodec;
import game.GameConfig;

public class RecordStoreHelper implements RecordFilter {

    /**
     * Leaves storeName null, so reopen does nothing until open has been called.
     */
    public RecordStoreHelper() {
    }

    public RecordStoreHelper(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Acts only when GameConfig.firstRun is set, and then only if a store name is known and the
     * store is not already marked open.
     */
    private synchronized void reopen() {
        if (GameConfig.firstRun) {
            if (storeName == null || isOpen) {
                return;
            }
            open(storeName);
        }
    }

    /**
     * Mirrors reopen: it closes only under firstRun, so with firstRun off the store stays open
     * between keyed calls.
     */
    public synchronized void closeIfOpen() {
        if (GameConfig.firstRun && isOpen) {
            close();
        }
    }

    /**
     * Remembers the name for later reopen calls; the true flag creates the store if it is absent.
     * A failure is swallowed, leaving recordStore and isOpen as they were.
     */
    public synchronized void open(String storeName) {
        try {
            this.storeName = storeName;
            recordStore = RecordStore.openRecordStore(storeName, true);
            isOpen = true;
        } catch (Exception exception) {
        }
    }

    /**
     * Same as open but leaves storeName untouched, so reopen keeps targeting the store chosen
     * through open.
     */
    private synchronized void openStore(String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            isOpen = true;
        } catch (Exception exception) {
        }
    }

    /**
     * If closing throws, including on a null recordStore, isOpen stays true.
     */
    public synchronized void close() {
        try {
            recordStore.closeRecordStore();
            isOpen = false;
        } catch (Exception exception) {
        }
    }

    /**
     * Returns -1 when the query throws, for instance when no store was ever opened, which keeps
     * Initializer's 2000-byte check from passing.
     */
    public synchronized int getAvailableSize() {
        reopen();
        int result = -1;
        try {
            result = recordStore.getSizeAvailable();
        } catch (Exception exception) {
        }
        closeIfOpen();
        return result;
    }

    /**
     * Record layout is key UTF, int count, then each string as UTF. Example: key "k" with
     * ["a","bc"] gives 3 + 4 + 3 + 4 = 14 bytes, since writeUTF adds a 2-byte length.
     */
    public synchronized void saveStrings(String keyName, String strings[]) {
        reopen();
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        // Must be set before enumerateRecords, because matches reads this field to decide which
        // records belong to the key.
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        // Only the array and store are checked; a null element fails inside writeUTF and is
        // printed by the catch below without storing anything.
        if (strings == null || recordStore == null) {
            throw new NullPointerException();
        }
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(keyName);
            dataOutputStream.writeInt(strings.length);

            for (int i = 0; i < strings.length; i++) {
                dataOutputStream.writeUTF(strings[i]);
            }

            // DataOutputStream writes straight into the byte array, so the buffer is already
            // complete before the flush calls below.
            byte recordBuffer[] = byteArrayOutputStream.toByteArray();
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            // An existing key is overwritten in place, so its record id stays the same; a new key
            // is appended as a fresh record.
            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);

            } else {
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }

            byteArrayOutputStream.flush();
            dataOutputStream.flush();

            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Enumerations hold platform resources, so this runs whether or not the write
            // succeeded.
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }

        closeIfOpen();
    }

    /**
     * Same layout as saveStrings but with one UTF value and no count; a value over 65535 encoded
     * bytes makes writeUTF throw, which is printed and nothing is stored.
     */
    public synchronized void saveString(String keyName, String value) {
        reopen();
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        if (value == null || recordStore == null) {
            throw new NullPointerException();
        }
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(keyName);
            dataOutputStream.writeUTF(value);

            byte recordBuffer[] = byteArrayOutputStream.toByteArray();
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);

            } else {
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }

            byteArrayOutputStream.flush();
            dataOutputStream.flush();

            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }

        closeIfOpen();
    }

    /**
     * Layout is key UTF, int length, then the raw bytes; loadBytes uses the stored length to know
     * how many to read back.
     */
    public synchronized void saveBytes(String keyName, byte bytes[]) {
        reopen();
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        if (bytes == null || recordStore == null) {
            throw new NullPointerException();
        }
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(keyName);
            dataOutputStream.writeInt(bytes.length);
            dataOutputStream.write(bytes, 0, bytes.length);

            byte recordBuffer[] = byteArrayOutputStream.toByteArray();
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);

            } else {
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }

        closeIfOpen();
    }

    /**
     * Layout is key UTF followed by a 4-byte big-endian int, as loadInt reads it.
     */
    public synchronized void saveInt(String keyName, int value) {

        reopen();
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        if (recordStore == null) {
            throw new NullPointerException();
        }
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(keyName);
            dataOutputStream.writeInt(value);

            byte recordBuffer[] = byteArrayOutputStream.toByteArray();
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
            } else {
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }

            dataOutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }
        closeIfOpen();
    }

    /**
     * The Long is unboxed for writeLong, so a null value throws NullPointerException inside the
     * try; it is printed and nothing is written.
     */
    public synchronized void saveLong(String keyName, Long value) {
        reopen();
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        if (recordStore == null) {
            throw new NullPointerException();
        }
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(keyName);
            dataOutputStream.writeLong(value);

            byte recordBuffer[] = byteArrayOutputStream.toByteArray();
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                recordStore.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
            } else {
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            }

            dataOutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }

        closeIfOpen();
    }

    /**
     * Returns null when no record has the key or reading fails before the array exists.
     */
    public synchronized String[] loadStrings(String keyName) {
        reopen();
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        if (recordStore == null) {
            throw new NullPointerException();
        }
        String strings[] = null;
        try {
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                byte recordBuffer[] = recordStore.getRecord(recordId);
                byteArrayInputStream = new ByteArrayInputStream(recordBuffer);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                // Skips the stored key, which the filter has already matched against keyName.
                dataInputStream.readUTF();

                int size;
                // The count comes from the record; a negative count throws
                // NegativeArraySizeException, caught below, leaving the result null. If a later
                // readUTF fails, the array is returned with the unread slots still null.
                strings = new String[size = dataInputStream.readInt()];

                for (int i = 0; i < size; i++) {
                    strings[i] = dataInputStream.readUTF();
                }

                dataInputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }
        closeIfOpen();
        return strings;
    }

    /**
     * Returns null if the key is absent or the record cannot be parsed.
     */
    public synchronized String loadString(String keyName) {
        reopen();
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        String string = null;
        if (recordStore == null) {
            throw new NullPointerException();
        }
        try {
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                byte recordBuffer[] = recordStore.getRecord(recordId);
                byteArrayInputStream = new ByteArrayInputStream(recordBuffer);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                dataInputStream.readUTF();

                string = dataInputStream.readUTF();

                dataInputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }

        closeIfOpen();
        return string;
    }

    /**
     * If parsing throws after getRecord, returnValue still holds the raw record, key and length
     * prefix included, and that is what is returned.
     */
    public synchronized byte[] loadBytes(String keyName) {
        reopen();
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        if (recordStore == null) {
            throw new NullPointerException();
        }
        byte returnValue[] = null;
        try {
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                returnValue = recordStore.getRecord(recordId);
                byteArrayInputStream = new ByteArrayInputStream(returnValue);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                dataInputStream.readUTF();

                // The array size is the length saveBytes wrote ahead of the data.
                returnValue = new byte[dataInputStream.readInt()];

                int offset = 0;

                // read may return fewer bytes than asked, so it loops until the declared length is
                // filled; at end of data it stops and the tail stays zero. Example: length 10 with
                // 6 bytes left reads 6, then -1, leaving indices 6 to 9 as 0.
                while (offset < returnValue.length) {
                    int length = 0;
                    if ((length = dataInputStream.read(returnValue, offset, returnValue.length - offset)) == -1) {
                        break;
                    }
                    offset += length;
                }

                dataInputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }
        closeIfOpen();
        return returnValue;
    }

    /**
     * defaultValue comes back when no record has the key or when reading fails before readInt
     * completes.
     */
    public synchronized int loadInt(String keyName, int defaultValue) {
        reopen();
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        int returnValue = defaultValue;
        if (recordStore == null) {
            throw new NullPointerException();
        }
        try {
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                byte recordBuffer[] = recordStore.getRecord(recordId);
                byteArrayInputStream = new ByteArrayInputStream(recordBuffer);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                dataInputStream.readUTF();

                returnValue = dataInputStream.readInt();

                dataInputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }
        closeIfOpen();
        return returnValue;
    }

    /**
     * Like loadInt, defaultValue is kept when the key is missing or the read fails, and may be
     * null if the caller passes null.
     */
    public synchronized Long loadLong(String keyName, Long defaultValue) {
        reopen();
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        Long returnValue = defaultValue;
        if (recordStore == null) {
            throw new NullPointerException();
        }
        try {
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                byte recordBuffer[] = recordStore.getRecord(recordId);
                byteArrayInputStream = new ByteArrayInputStream(recordBuffer);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                dataInputStream.readUTF();

                returnValue = new Long(dataInputStream.readLong());

                dataInputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }

        closeIfOpen();
        return returnValue;
    }

    /**
     * A missing key reads as 0, the same as a stored 0.
     */
    public synchronized int getInt(String keyName) {
        return loadInt(keyName, 0);
    }

    public synchronized Long getLong(String keyName) {
        return loadLong(keyName, new Long(0));
    }

    /**
     * Removes only the first matching record the enumeration yields; an absent key changes
     * nothing.
     */
    public synchronized void delete(String keyName) {
        reopen();
        this.keyName = keyName;
        RecordEnumeration recordEnumeration = null;
        if (recordStore == null) {
            throw new NullPointerException();
        }
        try {
            recordEnumeration = recordStore.enumerateRecords(this, null, false);

            if (recordEnumeration.numRecords() > 0) {
                int recordId = recordEnumeration.nextRecordId();
                recordStore.deleteRecord(recordId);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
        }

        closeIfOpen();
    }

    /**
     * Filter callback for the keyed methods: decodes the candidate's leading UTF string and
     * compares it with keyName. A candidate that cannot be parsed that way is rejected after the
     * error is printed to System.err.
     */
    public synchronized boolean matches(byte candidate[]) {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        String string = null;

        // Before any keyed call has set keyName, every record is rejected.
        if (keyName != null) {
            boolean returnValue = false;
            try {
                byteArrayInputStream = new ByteArrayInputStream(candidate);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                string = dataInputStream.readUTF();
                returnValue = keyName.equals(string);
                dataInputStream.close();
            } catch (Exception exception) {
                System.err.println(exception);
            }
            return returnValue;
        } else {
            return false;
        }
    }

    /**
     * Maps ids 1 to 4 to the map, png, mod and bin store names from GameConfig. Any other id opens
     * nothing and keeps the current handle. Neither storeName nor isOpen checks are involved
     * beyond what openStore sets.
     */
    public final synchronized void openStoreById(int id) {
        switch (id) {
            case 1:
                openStore(GameConfig.rmsMapStoreName);
                break;
            case 2:
                openStore(GameConfig.rmsPngStoreName);
                break;
            case 3:
                openStore(GameConfig.rmsModStoreName);
                break;
            case 4:
                openStore(GameConfig.rmsBinStoreName);
                break;
        }
    }

    /**
     * Clears the lazy-write state and closes the store. If destroy or closeRecordStore throws, the
     * later steps, including clearing isOpen, are skipped.
     */
    public final synchronized void release() {
        try {
            pendingFilter = null;
            if (enumeration != null) {
                enumeration.destroy();
                enumeration = null;
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            isOpen = false;
        } catch (Exception exception) {
        }
    }

    // Each entry is a 4-byte id record followed directly by its data record.
    public synchronized boolean putKeyedBytes(int recordId, int id, byte[] data) {
        // Writes go to the store for id 2, so getKeyedRecord must be called with id 2 to read them
        // back.
        openStoreById(2);
        boolean returnValue = false;
        byte idBuffer[] = ByteCodec.intToBytes(recordId);
        RecordEnumeration enumeration = null;
        try {
            int spaceAvailable;
            // Needs room for the data plus the 4-byte id record; when short, nothing is written
            // and false is returned. Example: 100 data bytes need at least 104 free bytes.
            if ((spaceAvailable = recordStore.getSizeAvailable()) < data.length + 4) {
            } else {
                RecordIdFilter filter = new RecordIdFilter(this, recordId);
                if ((enumeration = recordStore.enumerateRecords(filter, null, false)).numRecords() > 0) {
                    int recId;
                    // Updates the id record, then the record right after it, relying on the data
                    // record's id being recId + 1, as the paired addRecord calls below produce
                    // when nothing else adds a record between them.
                    recordStore.setRecord(recId = enumeration.nextRecordId(), idBuffer, 0, idBuffer.length);
                    recordStore.setRecord(recId + 1, data, 0, data.length);
                } else {
                    recordStore.addRecord(idBuffer, 0, idBuffer.length);
                    recordStore.addRecord(data, 0, data.length);
                }
                returnValue = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        // Uses close rather than closeIfOpen, so the store is closed after each call regardless of
        // firstRun.
        close();
        return returnValue;
    }

    /**
     * Returns the record one id past the matching 4-byte id record, or null when no id record
     * matches or the read throws.
     */
    public synchronized byte[] getKeyedRecord(int recordId, int id) {
        openStoreById(id);
        byte buffer[] = null;
        RecordEnumeration enumeration = null;
        try {
            RecordIdFilter filter = new RecordIdFilter(this, recordId);
            if ((enumeration = recordStore.enumerateRecords(filter, null, false)).numRecords() > 0) {
                buffer = recordStore.getRecord(enumeration.nextRecordId() + 1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        close();
        return buffer;
    }

    /**
     * Unlike putKeyedBytes, it neither opens nor closes the store and lets RecordStoreException
     * propagate, so the caller must open the store first. The filter and enumeration stay in
     * fields until the next call or release.
     */
    public synchronized boolean putKeyedBytesLazy(int recordId, byte[] data) throws RecordStoreException {
        boolean returnValue = false;
        byte idBuffer[] = ByteCodec.intToBytes(recordId);
        int spaceAvailable;
        if ((spaceAvailable = recordStore.getSizeAvailable()) < data.length + 4) {
        } else {
            pendingFilter = new RecordIdFilter(this, recordId);
            // Destroys the enumeration left by the previous lazy call before replacing it.
            if (enumeration != null) {
                enumeration.destroy();
            }
            enumeration = recordStore.enumerateRecords(pendingFilter, null, false);
            if (enumeration.numRecords() > 0) {
                int recId;
                recordStore.setRecord(recId = enumeration.nextRecordId(), idBuffer, 0, idBuffer.length);
                recordStore.setRecord(recId + 1, data, 0, data.length);
            } else {
                recordStore.addRecord(idBuffer, 0, idBuffer.length);
                recordStore.addRecord(data, 0, data.length);
            }
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Null until an open succeeds; the keyed methods throw NullPointerException in that case.
     */
    protected RecordStore recordStore;
    /**
     * Shared between each keyed method and matches; since both are synchronized on this helper, no
     * other thread can change the key while a method is enumerating.
     */
    protected String keyName = null;
    /**
     * Used by reopen; set only by open and the String constructor.
     */
    protected String storeName;
    /**
     * Whether recordStore is believed open; reopen and closeIfOpen decide from it.
     */
    protected boolean isOpen = false;
    /**
     * Lazy-write state from putKeyedBytesLazy, kept across calls and cleared by release.
     */
    private RecordFilter pendingFilter = null;
    protected RecordEnumeration enumeration = null;
}
