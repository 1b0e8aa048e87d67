package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

// The popular sites: every visited page counts one visit. URL input offers them first.
// Entries are KeyValue (name = title, value = url, count = visits), most visited first;
// kept in D1 under type 3.
public final class LinkStore {

    private static Vector entries;

    public static Vector getEntries() {
        ensureLoaded();
        return entries;
    }

    public static void add(String title, String url) {
        ensureLoaded();
        KeyValue entry = null;
        for (int i = 0; i < entries.size(); i++) {
            if (((KeyValue) entries.elementAt(i)).value.equals(url)) {
                entry = (KeyValue) entries.elementAt(i);
                entries.removeElementAt(i);
                break;
            }
        }
        if (entry == null) {
            if (entries.size() >= 20) {
                entries.removeElementAt(entries.size() - 1);
            }
            entry = new KeyValue(title, url, 0);
        }
        entry.name = title;
        entry.count++;
        // keep the order by visits; among equals the latest first
        int pos = 0;
        while (pos < entries.size() && ((KeyValue) entries.elementAt(pos)).count > entry.count) {
            pos++;
        }
        entries.insertElementAt(entry, pos);
        save();
    }

    public static void clearPopular() {
        ensureLoaded();
        entries.removeAllElements();
        save();
    }

    private static void ensureLoaded() {
        if (entries == null) {
            entries = new Vector();
            Vector list = RecordStoreCache2.getInstance().loadRecordList((byte) 3);
            try {
                for (int i = 0; i < list.size(); i++) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) list.elementAt(i)));
                    entries.addElement(new KeyValue(dis.readUTF(), dis.readUTF(), dis.readInt()));
                    dis.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void save() {
        Vector list = new Vector();
        try {
            for (int i = 0; i < entries.size(); i++) {
                KeyValue entry = (KeyValue) entries.elementAt(i);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(entry.name);
                dos.writeUTF(entry.value);
                dos.writeInt(entry.count);
                dos.close();
                list.addElement(bos.toByteArray());
            }
        } catch (Exception e) {
        }
        RecordStoreCache2.getInstance().saveRecords((byte) 3, list);
    }
}
