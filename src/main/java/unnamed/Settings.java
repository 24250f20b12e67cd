/*
 * Keeps the device settings as the single record of the "settings" record store, loaded on the
 * first getInstance call. load and save read and write the fields as one Data stream sequence in
 * the same order, so a field added to one must go at the same place in the other. When the record
 * can't be read, load makes a new udid and saves at once, which creates the record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/** Device settings kept in a record store; the udid is made once. */
public final class Settings {
    private static Settings instance;
    /**
     * 32 lowercase hex digits when made by load.
     */
    public String udid;
    public int connectionPort;
    public int groupchatPort;
    public boolean avatarsEnabled = true;
    public boolean timestamps;
    public String lastError = "";

    /**
     * Synchronized, so only one instance is created and loaded.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            instance.load();
        }
        return instance;
    }

    private void load() {
        byte[] data = readStore("settings");
        // With no record, readStore gives null and the ByteArrayInputStream constructor throws, so
        // a first run takes the catch path just as an unreadable record does.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            udid = in.readUTF();
            connectionPort = in.readInt();
            groupchatPort = in.readInt();
            avatarsEnabled = in.readBoolean();
            timestamps = in.readBoolean();
            lastError = in.readUTF();
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer();
            Random r = new Random(System.currentTimeMillis() ^ hashCode());
            for (int i = 0; i < 4; i++) {
                // Setting bit 28 keeps a part from starting with zeros, so toHexString gives 8
                // digits for every part: 0x00000abc becomes 0x10000abc, "10000abc". Negative ints
                // already give 8, and four parts make 32.
                sb.append(Integer.toHexString(r.nextInt() | 0x10000000));
            }
            udid = sb.toString();
            save();
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(udid);
            out.writeInt(connectionPort);
            out.writeInt(groupchatPort);
            out.writeBoolean(avatarsEnabled);
            out.writeBoolean(timestamps);
            out.writeUTF(lastError);
            // writeStore logs its own failures; an IOException from the streams is dropped here.
            writeStore("settings", bos.toByteArray());
        } catch (IOException e) {
        }
    }

    public void setLastError(String error) {
        // Saved at once, so the error is still there after a restart.
        lastError = error;
        log(error);
        save();
    }

    public void log(String msg) {
        XmppClient.log(msg);
    }

    /** The single record of a record store, or null. */
    static byte[] readStore(String name) {
        try {
            // Created when absent, so a missing store reads as empty instead of failing; the store
            // is closed in finally on each path.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the single record of a record store. */
    static void writeStore(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // The record is always id 1: the first addRecord in a new store gets id 1, and
                // later writes replace it.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            XmppClient.log("record store " + name + ": " + e);
        }
    }
}
