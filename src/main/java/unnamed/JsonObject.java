/*
 * Collects key-value pairs in insertion order and writes them as JSON object text. Setting an
 * existing key removes it and appends it again, so a key that is set again moves to the end; null
 * values are stored as NullValue. toString quotes keys and string values and writes other values
 * with their own toString, Boolean.TRUE giving true.
 */
package unnamed;

import java.util.Vector;

/** Builds a JSON object text; values are strings, nested objects or true flags. */
public final class JsonObject {
    /**
     * Parallel vectors: the value at each index belongs to the key at the same index.
     */
    private final Vector keys = new Vector();
    private final Vector values = new Vector();

    public void put(String key, String value) throws JsonException {
        set(key, value);
    }

    public void put(String key, JsonObject value) throws JsonException {
        set(key, value);
    }

    public void putFlag(String key) throws JsonException {
        set(key, Boolean.TRUE);
    }

    private void set(String key, Object value) throws JsonException {
        if (key == null) {
            throw new JsonException("Null key.");
        }
        int i = keys.indexOf(key);
        if (i >= 0) {
            keys.removeElementAt(i);
            values.removeElementAt(i);
        }
        keys.addElement(key);
        values.addElement(value == null ? new NullValue() : value);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            quote(sb, (String) keys.elementAt(i));
            sb.append(':');
            Object v = values.elementAt(i);
            if (v instanceof String) {
                quote(sb, (String) v);
            } else {
                sb.append(v.toString());
            }
        }
        return sb.append('}').toString();
    }

    private static void quote(StringBuffer sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Slash is escaped as well as quote and backslash.
            if (c == '"' || c == '\\' || c == '/') {
                sb.append('\\').append(c);
            } else if (c < ' ' || c > '~') {
                sb.append("\\u").append(new String(Hex.encode(new byte[]{(byte) (c >> 8), (byte) c})));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
