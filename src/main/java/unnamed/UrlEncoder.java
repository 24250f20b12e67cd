/*
 * Percent-encodes a string for URLs: each UTF-8 byte other than a letter, digit or one of "-_.~"
 * becomes "%" plus two uppercase hex digits, and null becomes "".
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/** URL-encodes text (UTF-8, %XX for all but unreserved characters). */
public class UrlEncoder {

    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff turns the negative bytes of multi-byte characters into 128..255,
            // so c >> 4 stays within 0..15; "é" (bytes C3 A9) becomes "%C3%A9".
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
