/*
 * Keeps one payload per type byte in the "D1" record store; entries maps the decimal string of
 * each type to a Frame that holds its record id. getInstance builds the singleton and runs init,
 * which compares a three-byte version in "rmsver" with DeviceInfo.versionBytes. init wipes older
 * stores when the version is missing or different, then indexes each valid D1 record without
 * loading its payload. saveRecords and saveStrings pack lists into one payload that writeRecord
 * stores in place of the type's previous record; loadRecordList and loadStrings unpack it by the
 * indexed record id. Lazily opened RecordStore2 singletons for db3, db4 and db5 are also kept
 * here.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Record store backed cache of typed data blocks, kept in the "D1" store.
 * Each record holds a type byte, a payload length and the payload.
 */
public final class RecordStoreCache2 {

    private static RecordStoreCache2 instance = null;

    /** Open "D1" record store, or null while closed. */
    private RecordStore store = null;

    /** Cache entries by type key, referencing the stored records. */
    private Hashtable entries = new Hashtable(3);

    /**
     * Set at the start of init so indexing runs only once, until reset clears it.
     */
    private boolean initialized = false;


    /** Lazy-initialized singleton getter. */
    public static synchronized RecordStoreCache2 getInstance() {
        if (instance == null) {
            instance = new RecordStoreCache2();
            instance.init();
        }
        return instance;
    }

    public RecordStoreCache2() { }


    /* Operation status codes. 0 means success. */

    /** General error, result of unhandled exceptions. */
    private static final short OP_ERR = 5;
    /** Requested record is not found. */
    private static final short OP_NOT_FOUND = 1;
    /** Out of space. */
    private static final short OP_OUT_OF_SPACE = 3;
    /** Verification failed on record read. */
    private static final short OP_BAD_RECORD = 2;
    /** The store record id was invalid. */
    private static final short OP_INVALID_REF = 4;


    /**
     * A record is one type byte, a four-byte big-endian length, then the payload. For example, a
     * 12-byte record whose length field is 7 passes the check, while a length field of 8 gives
     * OP_BAD_RECORD. With loadPayload false only the header is checked, which is how init builds
     * its index without reading payloads.
     */
    private Frame readRecord(int id, boolean loadPayload) {
        Frame result;
        byte type = 0;
        byte[] record = null;
        try {
            if ((record = store.getRecord(id)) != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bis);
                type = dis.readByte();
                int dataLength = dis.readInt();
                if (dataLength != (record.length - 5)) {
                    // The payload must take all record space after the 5 byte header
                    return new Frame(this, type, OP_BAD_RECORD);
                }

                // payload size is verified
                byte[] buf = null;
                if (loadPayload) {
                    buf = new byte[dataLength];
                    dis.read(buf);
                }

                // Callers treat a Frame built this way as status 0, with the record id in value.
                result = new Frame(this, type, id, buf);
            } else
                result = new Frame(this, type, OP_NOT_FOUND);
        } catch (InvalidRecordIDException e) {
            result = new Frame(this, type, OP_INVALID_REF);
        } catch (Exception e) {
            result = new Frame(this, type, OP_ERR);
        }

        return result;
    }

    public synchronized void init() {
        if (initialized) return;
        initialized = true;

        byte[] version = DeviceInfo.versionBytes;

        RecordStore versionStore = null;

        try {
            versionStore = RecordStore2.openStore("rmsver", true);
            // The version sits in record 1 as a 24-bit big-endian number; for example, the bytes
            // 1, 2, 3 give 0x010203 = 66051.
            if (versionStore.getNumRecords() != 0) {
                byte[] buf = versionStore.getRecord(1);
                int storedVersion = ((buf[0] & 0xFF) << 16) + ((buf[1] & 0xFF) << 8) + (buf[2] & 0xFF);
                int currentVersion = ((version[0] & 0xFF) << 16) + ((version[1] & 0xFF) << 8) + (version[2] & 0xFF);

                if (storedVersion != currentVersion) {
                    // stored version differs: wipe stores, keeping some data
                    wipeStores(false);
                }

                // The current version is rewritten even when it matched, after any partial wipe.
                versionStore.setRecord(1, version, 0, version.length);
            } else {
                // No version record yet: wipe all stores
                wipeStores(true);
                versionStore.addRecord(version, 0, version.length);
            }
        } catch (Exception e) {
            // On any failure while checking the version, the version store is deleted and the
            // stored version is lost.
            RecordStore2.deleteStore("rmsver");
        } finally {
            try {
                // versionStore is still null if opening failed; the exception this causes is
                // caught here.
                versionStore.closeRecordStore();
            } catch (Exception ignore) {}
        }

        // Enumerate all available/valid D1 records.

        RecordEnumeration records = null;
        try {
            openStore();
            entries.clear();
            records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                Frame frame = readRecord(recordId, false);
                // Records that cannot be found are skipped and records with a bad length are
                // deleted. Any other status deletes the whole D1 store and ends init with
                // initialized still true.
                switch (frame.code) {
                case OP_NOT_FOUND:
                    continue; // for
                case OP_BAD_RECORD:
                    // verification failed, remove record
                    store.deleteRecord(recordId);
                    continue; // for
                case 0:
                    break; // switch
                default:
                    // some other error
                    clearAll();
                    return;
                }

                // The key is the decimal text of the signed type byte, so type 6 maps to "6" and
                // type -1 maps to "-1".
                String key = String.valueOf(frame.type);
                // The index keeps only the type and record id; payloads are read on demand by
                // loadRecordData.
                frame.data = null;
                entries.put(key, frame);
            }
        } catch (Exception e) {
        } finally {
            if (records != null) {
                records.destroy();
                records = null;
            }
        }

        return;
    }

    /** Save or replace single record.
        Warns: The payload is not duplicated and must never be modified
        or updated through any means. */
    private synchronized short writeRecord(byte type, byte[] record) {
        // A null payload closes the store and returns OP_ERR without touching entries.
        if (record == null) {
            closeStore();
            return OP_ERR;
        }

        short result = 0;

        try {
            openStore();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Writes the same five-byte header that readRecord checks.
            dos.writeByte(type);
            dos.writeInt(record.length);
            dos.write(record);
            bos.flush();

            // Total record data:
            byte[] data = bos.toByteArray();

            String key = String.valueOf(type);
            Frame frame;
            // For a known type, the old record is deleted before the new one is added. A new type
            // gets a frame with id -1, which the deletion guard skips; that frame stays at -1 if
            // addRecord throws.
            if (entries.containsKey(key)) {
                frame = (Frame) entries.get(key);
                if (frame.value >= 0)
                    // ignore possible deletion failure
                    try {
                        store.deleteRecord(frame.value);
                    } catch (Exception ignore) {
                    }
            } else {
                frame = new Frame(this, type, -1, null);
                entries.put(key, frame);
            }

            // Write new value record
            frame.value = store.addRecord(data, 0, data.length);
        } catch (RecordStoreFullException e) {
            result = OP_OUT_OF_SPACE;
        } catch (Exception e) {
            result = OP_ERR;
        } finally {
            // The store is closed after every write, success or failure, and is reopened on the
            // next access.
            closeStore();
        }
        return result;
    }

    /** Public method for saving list of records. */
    public short saveRecords(byte type, Vector list) {
        short result;

        java.io.DataOutputStream dos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            if (list == null || list.size() == 0)
                dos.writeInt(0);
            else {
                dos.writeInt(list.size());
                for (int i = 0; i < list.size(); i++) {
                    byte[] record = (byte[]) list.elementAt(i);
                    dos.writeInt(record.length);
                    dos.write(record);
                }
            }
            dos.flush();

            result = writeRecord(type, bos.toByteArray());
        } catch (Exception e) {
            result = OP_ERR;
        }

        return result;
    }


    /** Returns the payload of the record with a given data type, or null. */
    private synchronized byte[] loadRecordData(byte type) {
        try {
            openStore();

            String key = String.valueOf(type);
            if (!entries.containsKey(key)) {
                return null; // no records of the requested key found in store
            }

            Frame frame = (Frame) entries.get(key);
            Frame loaded = readRecord(frame.value, true);
            switch (frame.code) {
            case 0:
            case OP_NOT_FOUND:
                break;
            case OP_BAD_RECORD:
                // verification failed, remove record and reference
                store.deleteRecord(frame.value);
                entries.remove(key);
                break;
            default:
                // some other error
                clearAll();
                break;
            }
            return loaded.data;
        } catch (Exception e) {
            closeStore();
        }
        return null;
    }

    /** Public method for loading list of records. See saveRecords(). */
    public Vector loadRecordList(byte type) {
        Vector list = new Vector(0);
        try {
            byte[] raw = loadRecordData(type);
            if (raw != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(raw);
                DataInputStream dis = new DataInputStream(bis);
                int count = dis.readInt();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        int slen = dis.readInt();
                        byte[] buf = new byte[slen];
                        dis.read(buf);
                        if (type == 6) {
                            // records of type 6 are stored transformed
                            buf = transformData(buf, 0);
                        }
                        list.addElement(buf);
                    }
                }
            }
        } catch (Exception e) {
        }

        return list;
    }


    /** Transforms the data with the given mode, using a key taken from the transformer. */
    private static byte[] transformData(byte[] data, int mode) {
        // A new CryptoCipher is made on every call, and its key comes from TrafficHelper.serialize
        // of that cipher.
        CryptoCipher cipher = new CryptoCipher();
        byte[] key = TrafficHelper.serialize(cipher);
        data = cipher.crypt(key, data, mode);
        return data;
    }


    /**
     * Lets init run again; getInstance calls init only when it creates the instance, so after
     * reset init must be called directly.
     */
    public synchronized void reset() {
        initialized = false;
        closeStore();
        if (entries != null)
            entries.clear();
    }

    private void openStore() throws Exception {
        // Opens D1 on first need and keeps it open until closeStore.
        if (store == null)
            store = RecordStore2.openStore("D1", true);
    }

    private void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Drops the index, closes the store and deletes the whole D1 store.
     */
    private void clearAll() {
        entries.clear();
        closeStore();
        RecordStore2.deleteStore("D1");
    }


    /**
     * Each row must be a String array and is written as consecutive writeUTF fields, with null
     * written as an empty string. Each row becomes one list item, and type 6 items are transformed
     * with mode 1 before saving.
     */
    public short saveStrings(Vector rows, byte type) {
        int count = rows.size();
        try {
            Vector list = new Vector();
            for (int i = 0; i < count; i++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                java.io.DataOutputStream dos = new DataOutputStream(bos);

                String[] strings = (String[]) rows.elementAt(i);
                for (int j = 0; j < strings.length; j++) {
                    if (strings[j] == null) {
                        dos.writeUTF("");
                        continue;
                    }
                    dos.writeUTF(strings[j]);
                }
                bos.flush();

                dos.close();
                bos.close();

                byte[] data = bos.toByteArray();
                if (type == 6) {
                    // records of type 6 are stored transformed
                    data = transformData(data, 1);
                }
                list.addElement(data);
            }
            return saveRecords(type, list);
        } catch (Exception e) {
            return OP_ERR;
        }
    }

    /**
     * Appends to rows rather than replacing it. It reads three fields for type 6 and two for other
     * types, and adds a row only when its first two fields were read.
     */
    public void loadStrings(Vector rows, byte type) {
        Vector list = loadRecordList(type);
        if (list.size() > 0) {
            int i;
            java.io.DataInputStream dis;
            try {
                for (i = 0; i < list.size(); i++) {
                    byte[] record = (byte[]) list.elementAt(i);
                    ByteArrayInputStream bis = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bis);
                    int count = (type == 6) ? 3 : 2;
                    String[] fields = new String[count];
                    try {
                        // A short record stops the loop early; for example, a type 6 item with two
                        // strings leaves the third field null and the row is still added.
                        for (int j = 0; j < count; j++) {
                            fields[j] = dis.readUTF();
                        }
                    } catch (Exception e) {
                    }

                    if (fields[0] != null && fields[1] != null) {
                        rows.addElement(fields);
                    }
                    dis.close();
                    bis.close();
                }
            } catch (Exception e) {
            }
        }

        return;
    }


    /** Wipes out previous stores.
     *  When not full, the server GUID and the bookmarks are moved over
     *  first, and the stores of this cache are kept. */
    private static boolean wipeStores(boolean full) {
        // A partial wipe first copies the GUID and the bookmark records into newer stores, then
        // deletes every store except the five named below. A full wipe deletes every listed store.
        if (!full) {
            // preserve server GUID
            if (!RecordStore2.exists("guid_db")) {
                RecordStore mtt = null;
                try {
                    mtt = RecordStore2.openStore("MTT", false);
                    byte[] head = mtt.getRecord(1);
                    // Header bytes 30 and 31 form a big-endian record id, so 0x00 and 0x05 point
                    // to record 5; an id of 0 means no GUID is stored.
                    if (head.length >= 32) {
                        // record id of the GUID is kept in header bytes 30 and 31
                        final int guidRecordId = ((head[30] & 0xFF) << 8)
                                | (head[31] & 0xFF);
                        if (guidRecordId != 0) {
                            byte[] rawGuid = mtt.getRecord(guidRecordId);
                            if (rawGuid != null
                                    && rawGuid.length <= 36 /* guid length*/ ) {
                                ServerSyncManager.loadGuid(rawGuid);
                                ServerSyncManager.saveGuid();
                            }
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                    if (mtt != null)
                        try {
                            mtt.closeRecordStore();
                        } catch (Exception ignore) {
                        }
                }
            }

            RecordStore bookmarkStore = null;
            try {
                bookmarkStore = RecordStore2.openStore("MTT_BOOKMARK", false);

                // the first record is skipped
                int lastRecordId = bookmarkStore.getNextRecordID() - 1;
                Vector list = new Vector(bookmarkStore.getNumRecords());
                for (int i = 2; i <= lastRecordId; i++) {
                    byte[] data;
                    try {
                        data = bookmarkStore.getRecord(i);
                    } catch (InvalidRecordIDException e) {
                        continue;
                    }
                    if (data.length > 5) {
                        list.addElement(data);
                    }
                }
                
                // Inside init, getInstance returns the instance it has already assigned, so the
                // bookmarks are written into D1 before init indexes that store.
                getInstance().saveRecords((byte) 2, list);
            } catch (Exception e) {
            } finally {
                if (bookmarkStore != null)
                    try {
                        bookmarkStore.closeRecordStore();
                    } catch (Exception ignore) {}
            }
        }

        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames != null) {
            for (int i = 0; i < storeNames.length; i++) {
                String storeName = storeNames[i];
                // Names are compared without regard to case, and a full wipe deletes every store,
                // including rmsver and D1.
                if (full
                        || !(storeName.equalsIgnoreCase("rmsver")
                        || storeName.equalsIgnoreCase("D1")
                        || storeName.equalsIgnoreCase("guid_db")
                        || storeName.equalsIgnoreCase("db3")
                        || storeName.equalsIgnoreCase("C1")
                 )
                ) {
                    try {
                        RecordStore.deleteRecordStore(storeName);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        
        if (!full) {
            try {
                RecordStore.deleteRecordStore("MTT_BOOKMARK");
            } catch (Exception ignore) {}
            try {
                RecordStore.deleteRecordStore("MTT");
            } catch (Exception ignore) {}

            // db3 is kept by the loop, so only its records that match this mask are removed.
            RecordStoreCache2.getDb3().removeByMask(524288);
        }
        return true;
    }


    // db3/4/5 store singletons
    public static synchronized RecordStore2 getDb3() {
        if (db3Store == null) {
            db3Store = new RecordStore2();
            db3Store.open("db3", true);
        }
        return db3Store;
    }
    
    public static synchronized RecordStore2 getDb4() {
        if (db4Store == null) {
            db4Store = new RecordStore2();
            db4Store.open("db4", true);
        }
        return db4Store;
    }
    
    public static synchronized RecordStore2 getDb5() {
        if (db5Store == null) {
            db5Store = new RecordStore2();
            db5Store.open("db5", true);
        }
        return db5Store;
    }

    private static RecordStore2 db3Store = null;
    private static RecordStore2 db4Store = null;
    private static RecordStore2 db5Store = null;

}
