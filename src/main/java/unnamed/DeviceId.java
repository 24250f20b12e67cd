/*
 * Asks an HTTP status service about this device and keeps the last answer. Each status call sends
 * a GET to the status URL plus a path, with the device udid and the build version. It parses the
 * body as a flat JSON object into answer, copies any access_token into AppConfig.accessToken and
 * returns the status field. Getters such as getUrl or getMessage read the answer from the most
 * recent successful call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** This device's login, reconnect and update status, asked from the vendor's status service. */
public final class DeviceId {
    private static DeviceId instance;
    /**
     * Replaced by each successful parse; a network or JSON failure keeps the previous answer.
     */
    private Hashtable answer = new Hashtable();

    public static synchronized DeviceId getInstance() {
        if (instance == null) {
            instance = new DeviceId();
        }
        return instance;
    }

    /** OK, NON_MANDATORY_UPDATE, MANDATORY_UPDATE, JSON_ERROR or NETWORK_ERROR. */
    public String getLoginStatus() {
        return ask("/status");
    }

    /** The body of a GET on the status and sign-in service, or null when it does not answer 200. */
    static String fetch(String url) {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(url);
            // A response other than 200 gives null, which ask turns into NETWORK_ERROR.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            InputStream is = c.openInputStream();
            String body = new String(StreamUtil.readAll(is), "UTF-8");
            is.close();
            return body;
        } catch (IOException e) {
            return null;
        } finally {
            // The finally block closes the connection on every path, including the early return
            // for a response other than 200.
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public String getReconnectStatus() {
        return ask("/reconnect");
    }

    private String ask(String path) {
        String body = fetch(AppConfig.getInstance().getStatusUrl() + path + "?udid="
                + UrlEncoder.encode(Settings.getInstance().udid) + "&version=" + UrlEncoder.encode(Build.VERSION));
        if (body == null) {
            return "NETWORK_ERROR";
        }
        try {
            answer = parse(new ParsePosition(body));
        } catch (Exception e) {
            return "JSON_ERROR";
        }
        // The token is copied only when it is present and not JSON null, so an answer without it
        // keeps the earlier token.
        if (get("access_token") != null) {
            AppConfig.accessToken = get("access_token");
        }
        // A parsed object that lacks "status" is also reported as JSON_ERROR.
        return get("status") == null ? "JSON_ERROR" : get("status");
    }

    private String get(String key) {
        Object v = answer.get(key);
        // JSON null is stored as a NullValue, so it reads like a missing key; every other value is
        // a String.
        return v == null || v instanceof NullValue ? null : v.toString();
    }

    public String getUrl() {
        return get("url");
    }

    public String getTitle() {
        return get("title");
    }

    public String getMessage() {
        return get("message");
    }

    public String getUpdateType() {
        return get("update_type") == null ? "NONE" : get("update_type");
    }

    public String getAccessToken() {
        return AppConfig.accessToken;
    }

    public boolean hasPendingContacts() {
        return "true".equals(get("pending_contacts"));
    }

    public boolean hasPendingRoster() {
        return "true".equals(get("pending_roster"));
    }

    /** A flat JSON object: strings, numbers, true, false and null values. */
    private static Hashtable parse(ParsePosition p) throws XmlParseException {
        Hashtable out = new Hashtable();
        expect(p, '{');
        if (peek(p) == '}') {
            p.index++;
            return out;
        }
        do {
            String key = string(p);
            expect(p, ':');
            Object value;
            if (peek(p) == '"') {
                value = string(p);
            } else {
                int start = p.index;
                // An unquoted value runs up to a comma, a closing brace or whitespace, so numbers
                // and booleans are kept as strings; for example, {"a": true} stores "true".
                while (p.check() && ",} \t\r\n".indexOf(p.text.charAt(p.index)) < 0) {
                    p.index++;
                }
                String word = p.text.substring(start, p.index);
                if (word.length() == 0) {
                    throw new XmlParseException("value expected", p);
                }
                value = word.equals("null") ? new NullValue() : word;
            }
            out.put(key, value);
        } while (next(p) == ',');
        // next has already consumed the separator, so the character before index must be the
        // closing brace. For example, {"a":1 "b":2} stops at the quote and throws here.
        if (p.text.charAt(p.index - 1) != '}') {
            throw new XmlParseException("} expected", p);
        }
        return out;
    }

    private static char peek(ParsePosition p) throws XmlParseException {
        // Skips every character at or below space, which covers whitespace and control characters.
        while (p.check() && p.text.charAt(p.index) <= ' ') {
            p.index++;
        }
        if (!p.check()) {
            throw new XmlParseException("unexpected end", p);
        }
        return p.text.charAt(p.index);
    }

    private static char next(ParsePosition p) throws XmlParseException {
        char c = peek(p);
        p.index++;
        return c;
    }

    private static void expect(ParsePosition p, char c) throws XmlParseException {
        if (next(p) != c) {
            throw new XmlParseException(c + " expected", p);
        }
    }

    private static String string(ParsePosition p) throws XmlParseException {
        expect(p, '"');
        StringBuffer sb = new StringBuffer();
        // An escape other than u, n, t or r keeps the escaped character itself, so \" gives a
        // quote. Running off the end throws StringIndexOutOfBoundsException, which ask reports as
        // JSON_ERROR.
        for (char c; (c = p.text.charAt(p.index++)) != '"'; ) {
            if (c == '\\') {
                c = p.text.charAt(p.index++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(p.text.substring(p.index, p.index + 4), 16);
                    p.index += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                } else if (c == 'r') {
                    c = '\r';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
