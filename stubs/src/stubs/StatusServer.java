package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor's status and sign-in service (HTTP): login and reconnect status with
 * the update check and the access token per device udid, the X-GOOGLE-TOKEN token, and the
 * connect page that links a device udid to a user of the data file.
 */
final class StatusServer implements HttpHandler {
    static final String NO_TOKEN = "0|0-0|0";
    private final Data data;

    StatusServer(Data data) {
        this.data = data;
    }

    /** Puts the service's paths on an HTTP server. */
    void addTo(HttpServer server) {
        server.createContext("/status", this);
        server.createContext("/reconnect", this);
        server.createContext("/token", this);
        server.createContext("/chat-for-facebook-pro/connect", this);
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int code = 200;
        String type = "application/json";
        String body;
        if (path.startsWith("/token")) {
            String user = q.get("user");
            type = "text/plain";
            if (user != null && data.get(user + ".password", "").equals(q.get("password"))) {
                body = data.get(user + ".gtoken");
            } else {
                code = 403;
                body = "wrong user or password";
            }
        } else if (path.startsWith("/chat-for-facebook-pro/connect")) {
            type = "text/html; charset=UTF-8";
            String user = q.containsKey("user") ? q.get("user") : data.get("connect.user");
            Matcher m = Pattern.compile("\"udid\"\\s*:\\s*\"([^\"]*)\"").matcher(String.valueOf(q.get("r")));
            if (!m.find() || data.get(user + ".token") == null) {
                code = 400;
                body = "<html><body>No device or no such user.</body></html>";
            } else {
                data.setState("link." + m.group(1), user);
                body = "<html><body>Device " + El.esc(m.group(1)) + " is now connected as "
                        + El.esc(data.get(user + ".fn", user)) + ". Start the chat again.</body></html>";
            }
        } else if ("true".equals(data.get("status.nonjson"))) {
            type = "text/html";
            body = "<html><body>Service under maintenance</body></html>";
        } else {
            body = status(q.get("udid"), q.get("version"));
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String status(String udid, String version) {
        String user = udid == null ? null : data.state("link." + udid);
        String token = user == null ? null : data.get(user + ".token");
        String status = "OK", kind = "NONE", title = "", message = "", url = "";
        if (version != null && compare(version, data.get("status.min.version", "0")) < 0) {
            status = "MANDATORY_UPDATE";
            kind = "MANDATORY";
            title = data.get("status.mandatory.title", "");
            message = data.get("status.mandatory.message", "");
        } else if (version != null && compare(version, data.get("status.newest.version", "0")) < 0) {
            status = "NON_MANDATORY_UPDATE";
            kind = "OPTIONAL";
            title = data.get("status.update.title", "");
            message = data.get("status.update.message", "");
        }
        if (!kind.equals("NONE")) {
            url = data.get("status.update.url", "");
        }
        return "{\"status\":\"" + status + "\",\"update_type\":\"" + kind + "\",\"title\":" + json(title)
                + ",\"message\":" + json(message) + ",\"url\":" + json(url)
                + ",\"access_token\":" + json(token == null ? NO_TOKEN : token)
                + ",\"pending_roster\":" + "true".equals(data.get("status.pending.roster"))
                + ",\"pending_contacts\":" + "true".equals(data.get("status.pending.contacts")) + "}";
    }

    /** Compares dotted version numbers part by part ("1.10" after "1.9"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(x, i) - num(y, i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
