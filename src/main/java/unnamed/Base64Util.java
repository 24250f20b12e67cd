/*
 * Converts between text and Base64 through UTF-8, and reads device properties with fixed
 * fallbacks. It also holds one Timer that callers share for background tasks.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Timer;

import org.bouncycastle.util.encoders.Base64;

/** Base64 and UTF-8 helpers, device strings and the shared background timer. */
public final class Base64Util {
    /**
     * A java.util.Timer runs all its tasks on a single background thread, so one slow task delays
     * the others.
     */
    public static final Timer timer = new Timer();

    public static String encode(byte[] data) {
        return new String(Base64.encode(data));
    }

    public static String encode(String s) {
        try {
            return encode(toUtf8Bytes(s));
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is not supported, the platform default encoding is used instead.
            return encode(s.getBytes());
        }
    }

    /** Decodes base64 UTF-8 text; text that is not base64 comes back unchanged. */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new String(Base64.decode(s), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static byte[] toUtf8Bytes(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-8");
    }

    public static String getUserAgent() {
        String p = System.getProperty("microedition.platform");
        return p == null ? "j2me" : p;
    }

    public static String getLocale() {
        String l = System.getProperty("microedition.locale");
        return l == null ? "en-US" : l;
    }
}
