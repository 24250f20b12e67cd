/*
 * Caches serialized vCards in the "vcards" record store, one record per key: the key in writeUTF
 * form, then the raw bytes. open makes the single shared instance and rebuilds the
 * key-to-record-id table by reading the key at the start of each record; every later call goes
 * through that table under the instance lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** A record store cache of vCards (serialized XML), one record per key: the key, then the bytes. */
public final class VCardStore {
    private static final String NAME = "vcards";
    private static VCardStore instance;
    private RecordStore rs;
    /** key -> record id */
    private final Hashtable ids = new Hashtable();

    public static synchronized VCardStore open() {
        if (instance == null) {
            instance = new VCardStore();
            try {
                instance.rs = RecordStore.openRecordStore(NAME, true);
                for (RecordEnumeration e = instance.rs.enumerateRecords(null, null, false); e.hasNextElement(); ) {
                    int id = e.nextRecordId();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(instance.rs.getRecord(id)));
                    // If two records carry the same key, the one enumerated later replaces the
                    // earlier id in the table.
                    instance.ids.put(in.readUTF(), new Integer(id));
                }
            } catch (Exception e) {
                XmppClient.log("vcard store: " + e);
            }
        }
        return instance;
    }

    public static VCardStore getInstance() {
        return open();
    }

    public synchronized byte[] load(String key) {
        Integer id = key == null ? null : (Integer) ids.get(key);
        if (id == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id.intValue())));
            // The key is read and discarded, so in.available() then equals the data length, since
            // a ByteArrayInputStream reports exactly its unread bytes.
            in.readUTF();
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            // Any read failure is reported as a cache miss, the same as an unknown key.
            return null;
        }
    }

    public synchronized void store(String key, byte[] data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(key);
            out.write(data);
            byte[] rec = bos.toByteArray();
            // A known key overwrites its record in place, so its table id stays valid; a new key
            // takes the id that addRecord returns.
            Integer id = (Integer) ids.get(key);
            if (id != null) {
                rs.setRecord(id.intValue(), rec, 0, rec.length);
            } else {
                ids.put(key, new Integer(rs.addRecord(rec, 0, rec.length)));
            }
        } catch (Exception e) {
            XmppClient.log("vcard store: " + e);
        }
    }

    public synchronized void remove(String key) {
        Integer id = (Integer) ids.remove(key);
        try {
            if (id != null) {
                rs.deleteRecord(id.intValue());
            }
        } catch (Exception e) {
        }
    }

    public synchronized void clear() {
        // Keys are copied first because remove changes the Hashtable being enumerated.
        Vector keys = new Vector();
        for (Enumeration e = ids.keys(); e.hasMoreElements(); ) {
            keys.addElement(e.nextElement());
        }
        for (int i = 0; i < keys.size(); i++) {
            remove((String) keys.elementAt(i));
        }
    }
}
