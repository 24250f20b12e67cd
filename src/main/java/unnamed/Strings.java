/*
 * Builds the id-to-text table once, on the first getInstance call, by reading the resource one
 * character at a time and splitting it into lines.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * UI texts, read from /strings.txt (lines "id=text", UTF-8).
 */
public final class Strings {
    private static Strings instance;
    private final Hashtable texts = new Hashtable();

    private Strings() {
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // A line ends at '\n' or at end of input, so a last line without a newline is
                // kept; '\r' is dropped, so CRLF files work.
                if (c == '\n' || c == -1) {
                    String s = line.toString().trim();
                    int eq = s.indexOf('=');
                    // Skips lines starting with '#' and lines with no '=' after their first
                    // character. "12 = Send" gives key 12 and text " Send", with its leading space
                    // kept.
                    if (eq > 0 && !s.startsWith("#")) {
                        texts.put(Integer.valueOf(s.substring(0, eq).trim()), s.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            // A failure such as a missing resource keeps the texts read so far, and get gives ""
            // for the rest.
            DebugLog.log();
        }
    }

    public static synchronized Strings getInstance() {
        if (instance == null) {
            instance = new Strings();
        }
        return instance;
    }

    /** The text for id, or "" when there is none. */
    public final String get(int id) {
        // new Integer(id) equals the Integer.valueOf keys by value, so the lookup matches.
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }
}
