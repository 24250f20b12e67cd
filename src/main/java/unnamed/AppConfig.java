/*
 * Reads application properties with built-in fallbacks and keeps a small map of login values saved
 * in the "config" record store. The singleton constructor first replaces apiKey and proxyPorts
 * from the properties, then loads the stored values. Each put rewrites the whole map to the store,
 * so the store always mirrors the map after a successful write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import msonar.LampiroFB;

/** The application properties (JAD) and the login values kept in a record store. */
public final class AppConfig {
    public static final String XMPP_HOST = "xmpp-host";
    public static final short KEY_USER = 1;
    public static final short KEY_PASSWORD = 2;
    public static final short KEY_EMAIL = 3;
    public static final short KEY_CONNECTING_SERVER = 4;
    public static final short KEY_MODE = 5;
    public static final String MODE_TEST = "test";
    public static final String SERVER_PREFIX = "@chat.example";
    public static final int SERVER_PORT = 5222;
    /**
     * The constructor replaces this with the ports parsed from "proxy-ports".
     */
    public static int[] proxyPorts = {8080, 8081};
    public static String apiKey = "testkey";
    /** Set from the status service's answer. */
    public static String accessToken = "0|0-0|0";
    public static String apiVersion = "1.0";

    /**
     * Pairs of property name and fallback value; getProperty scans the even indices for the name.
     */
    private static final String[] DEFAULTS = {XMPP_HOST, "localhost", "xmpp-port", "5222",
        "status-url", "http://localhost:8480", "proxy-ports", "8080,8081", "api-key", "testkey"};
    private static AppConfig instance;
    private final Hashtable values = new Hashtable();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private AppConfig() {
        apiKey = getProperty("api-key");
        Vector ports = new Vector();
        // The added trailing comma lets the loop take the last entry. Empty pieces are skipped, so
        // "8080,,8081" gives {8080, 8081}.
        String s = getProperty("proxy-ports") + ",";
        // j is the next comma and i moves just past it each round; the loop ends when no comma is
        // left.
        for (int i = 0, j; (j = s.indexOf(',', i)) >= 0; i = j + 1) {
            if (j > i) {
                ports.addElement(s.substring(i, j).trim());
            }
        }
        proxyPorts = new int[ports.size()];
        for (int i = 0; i < proxyPorts.length; i++) {
            // parseInt throws on a non-numeric entry, and that exception leaves the constructor.
            proxyPorts[i] = Integer.parseInt((String) ports.elementAt(i));
        }
        try {
            // Record layout is an int count, then a short key and a UTF value per entry. Any read
            // error, including a store with no record, is caught and keeps whatever entries were
            // read before it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Settings.readStore("config")));
            for (int n = in.readInt(); n > 0; n--) {
                values.put(new Integer(in.readShort()), in.readUTF());
            }
        } catch (Exception e) {
        }
    }

    /** An application property, else its default; XMPP_HOST comes as "host:port". */
    public String getProperty(String name) {
        // Without a running MIDlet only the built-in defaults are used.
        String v = LampiroFB.instance == null ? null : LampiroFB.instance.getAppProperty(name);
        for (int i = 0; v == null && i < DEFAULTS.length; i += 2) {
            if (DEFAULTS[i].equals(name)) {
                v = DEFAULTS[i + 1];
            }
        }
        // For XMPP_HOST the port is appended, so the defaults give "localhost:5222".
        return XMPP_HOST.equals(name) ? v + ":" + getProperty("xmpp-port") : v;
    }

    String getStatusUrl() {
        return getProperty("status-url");
    }

    public String get(short key) {
        return (String) values.get(new Integer(key));
    }

    public String getWithDefault(short key, String def) {
        String v = get(key);
        return v == null ? def : v;
    }

    /**
     * A null value removes the key; synchronized because the whole map is serialized below.
     */
    public synchronized void put(short key, String value) {
        if (value == null) {
            values.remove(new Integer(key));
        } else {
            values.put(new Integer(key), value);
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // Writes the same layout the constructor reads: count, then a short key and a UTF
            // value per entry.
            out.writeInt(values.size());
            for (Enumeration e = values.keys(); e.hasMoreElements(); ) {
                Integer k = (Integer) e.nextElement();
                out.writeShort(k.intValue());
                out.writeUTF((String) values.get(k));
            }
            // An IOException is ignored, so the map keeps the change even when the store write
            // fails.
            Settings.writeStore("config", bos.toByteArray());
        } catch (IOException e) {
        }
    }
}
