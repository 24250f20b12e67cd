package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the chat server: XMPP (a jabber:client subset of RFC 6120/6121) with STARTTLS,
 * SASL (X-FACEBOOK-PLATFORM with the access token; PLAIN or X-GOOGLE-TOKEN when so started),
 * in-band registration, bind and session, roster, presence, messages with offline storage,
 * vCards, ping and group chat rooms; plus its HTTP side on the proxy ports (/test probe, XMPP
 * over HTTP at /xmpp-fb) and the profile-picture host (redirect and image).
 */
final class ChatServer implements HttpHandler {
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String ROSTER = "jabber:iq:roster";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    private static SSLContext sslContext;

    private final Data data;
    private final List<String> mechanisms;
    private final boolean register;
    private final boolean tls;
    private ServerSocket listener;
    private Thread acceptor;
    private final SecureRandom random = new SecureRandom();
    /** Bound sessions by full jid. */
    private final Map<String, Conn> online = new LinkedHashMap<String, Conn>();
    private final Map<String, Map<String, String[]>> rosters = new HashMap<String, Map<String, String[]>>();
    private final Map<String, List<El>> offline = new HashMap<String, List<El>>();
    private final Map<String, Room> rooms = new HashMap<String, Room>();
    private final Map<String, Conn> httpSessions = new HashMap<String, Conn>();
    private final List<Conn> conns = new ArrayList<Conn>();

    ChatServer(Data data, String mechanisms, boolean register, boolean tls) {
        this.data = data;
        this.mechanisms = Arrays.asList(mechanisms.split(","));
        this.register = register;
        this.tls = tls;
    }

    void start(int port) throws Exception {
        if (tls) {
            tlsContext();
        }
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread("xmpp-accept") {
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        Socket s = listener.accept();
                        new Conn(s, s.getInputStream(), s.getOutputStream()).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        acceptor.start();
    }

    /** Returns once the port can be bound again: the accept thread holds it until it leaves accept(). */
    void stop() throws Exception {
        listener.close();
        acceptor.join();
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<Conn>(conns);
        }
        for (Conn c : all) {
            c.close();
        }
    }

    /** A self-signed key made at start with the JDK's keytool, used for STARTTLS. */
    private static synchronized SSLContext tlsContext() throws Exception {
        if (sslContext == null) {
            File ks = File.createTempFile("stubs-tls", ".p12");
            ks.delete();
            ks.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "chat", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "365", "-dname", "CN=" + Data.DOMAIN, "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "stubpass", "-keypass", "stubpass")
                    .redirectErrorStream(true).start();
            while (p.getInputStream().read() != -1) {
                // drain keytool's output
            }
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(ks);
            store.load(in, "stubpass".toCharArray());
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "stubpass".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            sslContext = ctx;
        }
        return sslContext;
    }

    /** Puts the HTTP side on a server: the probe, XMPP over HTTP and the picture host. */
    void addTo(HttpServer server) {
        server.createContext("/test", this);
        server.createContext("/xmpp-fb", this);
        server.createContext("/", this);
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        Matcher pic = Pattern.compile("/(-?\\d+)/picture|/pic/(\\d+)\\.png").matcher(path);
        byte[] request = drain(ex.getRequestBody());
        if (path.equals("/test")) {
            body = ("chat server here, " + new Date() + "\n").getBytes("UTF-8");
        } else if (path.equals("/xmpp-fb") && "POST".equals(ex.getRequestMethod())) {
            body = xmppOverHttp(ex, request);
        } else if (pic.matches()) {
            String id = pic.group(1) != null ? pic.group(1).replace("-", "") : pic.group(2);
            String person = null;
            for (String p : data.people()) {
                if (("-" + id).equals(data.photoHash(p))) {
                    person = p;
                }
            }
            String self = "http://" + ex.getRequestHeaders().getFirst("Host") + "/pic/" + id + ".png";
            if (person == null) {
                code = 404;
                body = "no such picture".getBytes("UTF-8");
            } else if (pic.group(1) != null) {
                code = 302;
                ex.getResponseHeaders().set("Location", self);
                body = new byte[0];
            } else {
                body = data.photo(person);
                ex.getResponseHeaders().set("Content-Type", "image/png");
            }
        } else {
            code = 404;
            body = "not found".getBytes("UTF-8");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] drain(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /**
     * One POST of XMPP over HTTP: the body goes to the session named by the X-Session header (a
     * new one when it is missing or unknown), the answer is what the server has for it.
     */
    private byte[] xmppOverHttp(HttpExchange ex, byte[] request) throws IOException {
        String id = ex.getRequestHeaders().getFirst("X-Session");
        Conn c;
        synchronized (this) {
            if (id == null || id.length() == 0) {
                id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            }
            c = httpSessions.get(id);
            if (c == null) {
                Pipe pipe = new Pipe();
                c = new Conn(null, pipe, new ByteArrayOutputStream());
                c.pipe = pipe;
                c.httpId = id;
                httpSessions.put(id, c);
                c.start();
            }
            // sessions that have not polled for two minutes are ended
            for (Conn other : new ArrayList<Conn>(httpSessions.values())) {
                if (System.currentTimeMillis() - other.lastSeen > 120000) {
                    other.close();
                }
            }
        }
        c.lastSeen = System.currentTimeMillis();
        c.pipe.feed(request);
        ex.getResponseHeaders().set("X-Session", id);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        return c.takeOutput(request.length == 0);
    }

    // ---------------------------------------------------------------- state helpers

    static String bare(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String node(String jid) {
        int i = jid.indexOf('@');
        return i < 0 ? "" : jid.substring(0, i);
    }

    static String domain(String jid) {
        String b = bare(jid);
        return b.substring(b.indexOf('@') + 1);
    }

    static String resource(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    /** A user's roster (contact bare jid -> {name, groups}), first taken from the data file. */
    private Map<String, String[]> roster(String user) {
        Map<String, String[]> r = rosters.get(user);
        if (r == null) {
            r = new LinkedHashMap<String, String[]>();
            for (String contact : data.rosterOf(user)) {
                String[] v = data.get(user + ".roster." + contact).split("\\|", 2);
                // a contact with a domain of its own is kept as it is (a room: node@conference.chat.example)
                r.put(contact.indexOf('@') < 0 ? contact + "@" + Data.DOMAIN : contact, new String[]{v[0], v.length > 1 ? v[1] : ""});
            }
            rosters.put(user, r);
        }
        return r;
    }

    private El rosterItem(String jid, String[] v) {
        El item = new El("item").attr("jid", jid);
        if (v == null) {
            return item.attr("subscription", "remove");
        }
        item.attr("name", v[0]).attr("subscription", "both");
        for (String g : v[1].split(",")) {
            if (g.trim().length() > 0) {
                item.child(null, "group").text(g.trim());
            }
        }
        return item;
    }

    private synchronized List<Conn> sessionsOf(String user, boolean availableOnly) {
        List<Conn> out = new ArrayList<Conn>();
        for (Conn c : online.values()) {
            if (user.equals(c.user) && (!availableOnly || c.presence != null)) {
                out.add(c);
            }
        }
        return out;
    }

    private static El error(El stanza, String type, String condition) {
        El e = stanza.copy();
        String from = e.attr("from");
        e.attr("from", e.attr("to")).attr("to", from).attr("type", "error");
        e.child(null, "error").attr("type", type).child(STANZAS, condition);
        return e;
    }

    /** A message or presence to a user: one resource, or every available one, else stored. */
    private void deliver(String to, El stanza, Conn sender) {
        Conn target;
        synchronized (this) {
            target = online.get(to);
        }
        if (target != null) {
            target.send(stanza);
            return;
        }
        List<Conn> all = sessionsOf(node(to), true);
        if (!all.isEmpty() && Data.DOMAIN.equals(domain(to))) {
            for (Conn c : all) {
                c.send(stanza);
            }
        } else if (stanza.name.equals("message") && Data.DOMAIN.equals(domain(to)) && data.isUser(node(to))) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            stanza.child("urn:xmpp:delay", "delay").attr("from", Data.DOMAIN).attr("stamp", f.format(new Date()));
            synchronized (this) {
                List<El> box = offline.get(node(to));
                if (box == null) {
                    offline.put(node(to), box = new ArrayList<El>());
                }
                box.add(stanza);
            }
        } else if (stanza.name.equals("message") && !"error".equals(stanza.attr("type"))) {
            sender.send(error(stanza, "cancel", "service-unavailable"));
        }
    }

    /** A group chat room: occupants by nick with their last presence, subject, recent messages. */
    static final class Room {
        final Map<String, Conn> occupants = new LinkedHashMap<String, Conn>();
        final Map<String, El> presences = new HashMap<String, El>();
        El subject;
        final List<El> history = new ArrayList<El>();

        String nickOf(Conn c) {
            for (Map.Entry<String, Conn> e : occupants.entrySet()) {
                if (e.getValue() == c) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /** The presence of an occupant as others see it, with the real jid (rooms are not anonymous). */
    private static El occupantPresence(El p, String roomJid, String nick, Conn who, Conn to) {
        El out = p.copy().attr("from", roomJid + "/" + nick).attr("to", to.jid());
        for (Iterator<El> i = out.children.iterator(); i.hasNext(); ) {
            String ns = i.next().ns;
            if (ns != null && ns.startsWith("http://jabber.org/protocol/muc")) {
                i.remove();
            }
        }
        El x = out.child(MUC_USER, "x");
        x.child(null, "item").attr("jid", who.user + "@" + Data.DOMAIN).attr("affiliation", "none")
                .attr("role", "unavailable".equals(p.attr("type")) ? "none" : "participant");
        if (who == to) {
            x.child(null, "status").attr("code", "110");
        }
        return out;
    }

    private void roomPresence(Conn c, El p) {
        String roomJid = bare(p.attr("to")), nick = resource(p.attr("to"));
        List<El[]> sends = new ArrayList<El[]>();
        synchronized (this) {
            Room r = rooms.get(roomJid);
            String had = r == null ? null : r.nickOf(c);
            if ("unavailable".equals(p.attr("type"))) {
                if (had != null) {
                    leave(r, roomJid, had, p);
                }
                return;
            }
            if (p.attr("type") != null) {
                return;
            }
            if (nick == null || nick.length() == 0) {
                c.send(error(p, "modify", "jid-malformed"));
                return;
            }
            if (r == null) {
                rooms.put(roomJid, r = new Room());
            }
            Conn holder = r.occupants.get(nick);
            if (holder != null && holder != c) {
                c.send(error(p, "cancel", "conflict"));
                return;
            }
            if (had != null && !had.equals(nick)) {
                leave(r, roomJid, had, new El("presence").attr("type", "unavailable"));
                had = null;
            }
            if (had == null) {
                for (Map.Entry<String, Conn> o : r.occupants.entrySet()) {
                    c.send(occupantPresence(r.presences.get(o.getKey()), roomJid, o.getKey(), o.getValue(), c));
                }
            }
            r.occupants.put(nick, c);
            r.presences.put(nick, p.copy());
            for (Conn o : r.occupants.values()) {
                o.send(occupantPresence(p, roomJid, nick, c, o));
            }
            if (had == null) {
                for (El m : r.history) {
                    c.send(m.copy().attr("to", c.jid()));
                }
                if (r.subject != null) {
                    c.send(r.subject.copy().attr("to", c.jid()));
                }
            }
        }
    }

    private void leave(Room r, String roomJid, String nick, El p) {
        El gone = p.copy().attr("type", "unavailable");
        Conn c = r.occupants.get(nick);
        for (Conn o : r.occupants.values()) {
            o.send(occupantPresence(gone, roomJid, nick, c, o));
        }
        r.occupants.remove(nick);
        r.presences.remove(nick);
        if (r.occupants.isEmpty()) {
            rooms.remove(roomJid);
        }
    }

    private synchronized void roomMessage(Conn c, El m) {
        String roomJid = bare(m.attr("to"));
        Room r = rooms.get(roomJid);
        String direct = node(roomJid);
        if (direct.startsWith("direct_")) {
            // an occupant's direct address (direct_<user>_<room node>), answered at the sender's own one
            roomJid = direct.substring(direct.lastIndexOf('_') + 1) + "@" + Data.ROOMS;
            r = rooms.get(roomJid);
            for (Conn o : r == null || r.nickOf(c) == null ? new ArrayList<Conn>() : r.occupants.values()) {
                if (direct.equals("direct_" + o.user + "_" + node(roomJid))) {
                    o.send(m.copy().attr("from", "direct_" + c.user + "_" + roomJid).attr("to", o.jid()));
                    return;
                }
            }
            c.send(error(m, "cancel", "item-not-found"));
            return;
        }
        El x = m.get(MUC_USER, "x");
        String nick = r == null ? null : r.nickOf(c);
        if (x != null && x.get(null, "invite") != null) {
            // mediated invitations: the room passes each one on to the invitee
            for (El inv : x.children) {
                if (inv.name.equals("invite") && inv.attr("to") != null) {
                    El out = new El("message").attr("from", roomJid).attr("to", inv.attr("to"));
                    El i = out.child(MUC_USER, "x").child(null, "invite").attr("from", c.jid());
                    if (inv.childText("reason") != null) {
                        i.child(null, "reason").text(inv.childText("reason"));
                    }
                    deliver(inv.attr("to"), out, c);
                }
            }
            return;
        }
        if (nick == null) {
            c.send(error(m, "modify", "not-acceptable"));
            return;
        }
        String toNick = resource(m.attr("to"));
        if (toNick != null) {
            Conn o = r.occupants.get(toNick);
            if (o == null) {
                c.send(error(m, "cancel", "item-not-found"));
            } else {
                o.send(m.copy().attr("from", roomJid + "/" + nick).attr("to", o.jid()));
            }
            return;
        }
        El out = m.copy().attr("from", roomJid + "/" + nick).attr("type", "groupchat");
        if (m.get(null, "subject") != null) {
            r.subject = out;
        } else if (m.get(null, "body") != null) {
            r.history.add(out);
            if (r.history.size() > 20) {
                r.history.remove(0);
            }
        }
        for (Conn o : r.occupants.values()) {
            o.send(out.copy().attr("to", o.jid()));
        }
    }

    // ---------------------------------------------------------------- transport helpers

    /** The input of an XMPP-over-HTTP session: the bytes of the POST bodies, in order. */
    static final class Pipe extends InputStream {
        private byte[] buf = new byte[0];
        private int pos;
        private boolean closed;

        synchronized void feed(byte[] b) {
            byte[] n = new byte[buf.length - pos + b.length];
            System.arraycopy(buf, pos, n, 0, buf.length - pos);
            System.arraycopy(b, 0, n, buf.length - pos, b.length);
            buf = n;
            pos = 0;
            notifyAll();
        }

        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (pos == buf.length && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (pos == buf.length) {
                return -1;
            }
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }

        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    /** One client stream, over a socket (STARTTLS-able) or over HTTP. */
    final class Conn extends Thread {
        private Socket socket;
        private InputStream in;
        private OutputStream out;
        Pipe pipe;
        String httpId;
        volatile long lastSeen = System.currentTimeMillis();
        private boolean secure, closed;
        String user, resource, nonce;
        El presence;

        Conn(Socket socket, InputStream in, OutputStream out) {
            super("xmpp-conn");
            setDaemon(true);
            this.socket = socket;
            this.in = in;
            this.out = out;
            synchronized (ChatServer.this) {
                conns.add(this);
            }
        }

        String jid() {
            return user + "@" + Data.DOMAIN + "/" + resource;
        }

        synchronized void send(String s) {
            if (closed) {
                return;
            }
            try {
                out.write(s.getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                closed = true;
            }
            notifyAll();
        }

        void send(El e) {
            send(e.toString());
        }

        /** For HTTP: waits a little for output (longer for a bare poll), then until it stops growing. */
        synchronized byte[] takeOutput(boolean poll) {
            ByteArrayOutputStream b = (ByteArrayOutputStream) out;
            long end = System.currentTimeMillis() + (poll ? 500 : 300);
            try {
                while (b.size() == 0 && !closed && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
                for (int size = -1; size != b.size() && !closed; ) {
                    size = b.size();
                    wait(50);
                }
            } catch (InterruptedException e) {
                // answer with what there is
            }
            byte[] r = b.toByteArray();
            b.reset();
            return r;
        }

        void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            try {
                if (socket != null) {
                    socket.close();
                } else {
                    pipe.close();
                }
            } catch (IOException e) {
                // already gone
            }
        }

        public void run() {
            try {
                while (stream()) {
                    // a restart after STARTTLS or SASL success reads a new stream header
                }
            } catch (Exception e) {
                // the client went away or sent something unreadable: end the session
            } finally {
                end();
            }
        }

        /** Reads one stream from its header; true when the client is to open a new one. */
        private boolean stream() throws Exception {
            KXmlParser p = new KXmlParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(in, "UTF-8");
            int t;
            while ((t = p.next()) != XmlPullParser.START_TAG) {
                if (t == XmlPullParser.END_DOCUMENT) {
                    return false;
                }
            }
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " from='" + Data.DOMAIN + "' id='" + Long.toHexString(random.nextLong()) + "' version='1.0'>");
            StringBuilder f = new StringBuilder("<stream:features>");
            if (user == null && !secure && socket != null && tls) {
                f.append("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>");
            } else if (user == null) {
                f.append("<mechanisms xmlns='" + SASL + "'>");
                for (String m : mechanisms) {
                    f.append("<mechanism>").append(m).append("</mechanism>");
                }
                f.append("</mechanisms>");
                if (register) {
                    f.append("<register xmlns='http://jabber.org/features/iq-register'/>");
                }
            } else {
                f.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                        + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
            }
            send(f.append("</stream:features>").toString());
            while ((t = p.next()) != XmlPullParser.END_DOCUMENT) {
                if (t == XmlPullParser.END_TAG) {
                    send("</stream:stream>");
                    return false;
                }
                if (t == XmlPullParser.START_TAG && handle(El.read(p))) {
                    return true;
                }
            }
            return false;
        }

        /** Handles one top-level element; true when the stream restarts. */
        private boolean handle(El e) throws Exception {
            if (e.name.equals("starttls") && socket != null && !secure && tls) {
                send("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true);
                s.setUseClientMode(false);
                s.startHandshake();
                synchronized (this) {
                    socket = s;
                    in = s.getInputStream();
                    out = s.getOutputStream();
                }
                secure = true;
                return true;
            }
            if (user == null) {
                if (e.name.equals("auth") || e.name.equals("response")) {
                    return auth(e);
                }
                El q = e.get("jabber:iq:register", "query");
                if (register && e.name.equals("iq") && q != null && "set".equals(e.attr("type"))) {
                    String u = q.childText("username"), pw = q.childText("password");
                    if (u == null || pw == null || u.length() == 0 || u.indexOf('@') >= 0) {
                        send(error(e, "modify", "not-acceptable"));
                    } else if (data.isUser(u) && !pw.equals(data.password(u))) {
                        send(error(e, "cancel", "conflict"));
                    } else {
                        if (!data.isUser(u)) {
                            data.setState("registered." + u, pw);
                        }
                        send(new El("iq").attr("type", "result").attr("id", e.attr("id")));
                    }
                } else if (e.name.equals("iq")) {
                    send(error(e, "auth", "not-authorized"));
                }
                return false;
            }
            if (resource == null && !e.name.equals("iq")) {
                return false;
            }
            e.attr("from", resource == null ? null : jid());
            if (e.name.equals("iq")) {
                iq(e);
            } else if (e.name.equals("message") && e.attr("to") != null) {
                if (Data.ROOMS.equals(domain(e.attr("to")))) {
                    roomMessage(this, e);
                } else {
                    deliver(e.attr("to"), e, this);
                }
            } else if (e.name.equals("presence")) {
                presence(e);
            }
            return false;
        }

        /** SASL: the auth element, or the response to our X-FACEBOOK-PLATFORM challenge. */
        private boolean auth(El e) throws Exception {
            String mech = e.attr("mechanism");
            String who = null;
            byte[] raw = Base64.getDecoder().decode(e.text().trim());
            String text = new String(raw, "UTF-8");
            if (e.name.equals("response") && nonce != null) {
                Map<String, String> r = StatusServer.query(text);
                String key = data.get("api.key");
                if (nonce.equals(r.get("nonce")) && "auth.xmpp_login".equals(r.get("method"))
                        && (key == null || key.equals(r.get("api_key")))) {
                    who = data.userOfToken(r.get("access_token"));
                }
                nonce = null;
            } else if ("X-FACEBOOK-PLATFORM".equals(mech) && mechanisms.contains(mech)) {
                nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                String challenge = "version=1&method=auth.xmpp_login&nonce=" + nonce;
                send("<challenge xmlns='" + SASL + "'>"
                        + Base64.getEncoder().encodeToString(challenge.getBytes("UTF-8")) + "</challenge>");
                return false;
            } else if ("PLAIN".equals(mech) && mechanisms.contains(mech)) {
                String[] parts = text.split("\u0000", -1);
                if (parts.length == 3 && parts[2].equals(data.password(parts[1]))) {
                    who = parts[1];
                }
            } else if ("X-GOOGLE-TOKEN".equals(mech) && mechanisms.contains(mech)) {
                String[] parts = text.split("\u0000", -1);
                String u = parts.length == 3 ? node(parts[1]) : "";
                if (parts.length == 3 && parts[2].equals(data.get(u + ".gtoken"))) {
                    who = u;
                }
            } else {
                send("<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
                return false;
            }
            if (who == null) {
                send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
                return false;
            }
            user = who;
            send("<success xmlns='" + SASL + "'/>");
            return true;
        }

        private void iq(El e) throws IOException {
            String to = e.attr("to"), type = e.attr("type");
            El q = e.children.isEmpty() ? new El("none") : e.children.get(0);
            Conn target;
            synchronized (ChatServer.this) {
                target = to == null ? null : online.get(to);
            }
            // vCards are the server's to answer, whatever resource the request names
            if (target != null && target != this && !"vcard-temp".equals(q.ns)) {
                target.send(e);
                return;
            }
            if (!"get".equals(type) && !"set".equals(type)) {
                return;
            }
            El result = new El("iq").attr("type", "result").attr("id", e.attr("id"))
                    .attr("from", to).attr("to", resource == null ? null : jid());
            String ns = String.valueOf(q.ns);
            if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
                String res = q.childText("resource");
                synchronized (ChatServer.this) {
                    String base = res == null || res.length() == 0 ? "r" : res;
                    resource = base;
                    for (int n = 2; online.containsKey(jid()); n++) {
                        resource = base + n;
                    }
                    online.put(jid(), this);
                }
                result.attr("to", null).child(q.ns, "bind").child(null, "jid").text(jid());
            } else if (resource == null) {
                send(error(e, "cancel", "not-allowed"));
                return;
            } else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session") || ns.equals("urn:xmpp:ping")) {
                // nothing more than the result
            } else if (ns.equals(ROSTER)) {
                rosterIq(e, q, result);
                return;
            } else if (ns.equals("vcard-temp")) {
                String person = to == null ? user : node(to);
                if (to != null && !Data.DOMAIN.equals(domain(to)) || data.get(person + ".fn") == null
                        && !data.isUser(person) || "true".equals(data.get(person + ".vcard.error"))) {
                    send(error(e, "cancel", data.isUser(person) ? "service-unavailable" : "item-not-found"));
                    return;
                }
                El set = q.get(null, "PHOTO");
                if ("set".equals(type) && person.equals(user) && set != null && set.childText("BINVAL") != null) {
                    // a user publishes a new photo: kept in the state file, its hash goes out with the next presence
                    data.setState(user + ".photo", set.childText("BINVAL").replaceAll("\\s", ""));
                    send(result);
                    return;
                }
                El v = result.child("vcard-temp", "vCard");
                v.child(null, "FN").text(data.get(person + ".fn", person));
                v.child(null, "NICKNAME").text(person);
                byte[] png = data.photo(person);
                if (png != null) {
                    El photo = v.child(null, "PHOTO");
                    photo.child(null, "TYPE").text("image/png");
                    photo.child(null, "BINVAL").text(Base64.getEncoder().encodeToString(png));
                }
            } else {
                send(error(e, "cancel", "service-unavailable"));
                return;
            }
            send(result);
        }

        /** Roster get; set adds or changes items, removes them (subscription remove or destroy). */
        private void rosterIq(El e, El q, El result) {
            List<El> pushes = new ArrayList<El>();
            synchronized (ChatServer.this) {
                Map<String, String[]> r = roster(user);
                if ("get".equals(e.attr("type"))) {
                    El query = result.child(ROSTER, "query");
                    for (Map.Entry<String, String[]> item : r.entrySet()) {
                        query.add(rosterItem(item.getKey(), item.getValue()));
                    }
                    send(result);
                    return;
                }
                if (q.get(null, "destroy") != null && e.attr("to") != null) {
                    q.add(new El("item").attr("jid", bare(e.attr("to"))).attr("subscription", "remove"));
                }
                for (El item : q.children) {
                    String jid = item.attr("jid");
                    if (!item.name.equals("item") || jid == null) {
                        continue;
                    }
                    jid = bare(jid);
                    String[] v = null;
                    if ("remove".equals(item.attr("subscription"))) {
                        if (r.remove(jid) == null) {
                            continue;
                        }
                    } else {
                        StringBuilder groups = new StringBuilder();
                        for (El g : item.children) {
                            groups.append(groups.length() > 0 ? "," : "").append(g.text().trim());
                        }
                        String name = item.attr("name") != null ? item.attr("name") : node(jid);
                        if (groups.length() == 0 && Data.ROOMS.equals(domain(jid))) {
                            // the room service keeps a room added without a group in the data file's rooms group
                            groups.append(data.get("rooms.group", ""));
                        }
                        r.put(jid, v = new String[]{name, groups.toString()});
                    }
                    pushes.add(rosterItem(jid, v));
                }
            }
            result.attr("from", null);
            send(result);
            for (Conn c : sessionsOf(user, false)) {
                El push = new El("iq").attr("type", "set").attr("id", "push" + random.nextInt(1000000)).attr("to", c.jid());
                El query = push.child(ROSTER, "query");
                for (El item : pushes) {
                    query.add(item.copy());
                }
                c.send(push);
            }
        }

        private void presence(El p) {
            String to = p.attr("to"), type = p.attr("type");
            if (to != null) {
                if (Data.ROOMS.equals(domain(to))) {
                    roomPresence(this, p);
                } else {
                    deliver(to, p, this);
                }
                return;
            }
            if (type != null && !type.equals("unavailable")) {
                return;
            }
            String hash = data.photoHash(user);
            if (type == null && hash != null && p.get("vcard-temp:x:update", "x") == null) {
                p.child("vcard-temp:x:update", "x").child(null, "photo").text(hash);
            }
            boolean initial = presence == null && type == null;
            List<Conn> watchers = new ArrayList<Conn>();
            List<El> theirs = new ArrayList<El>();
            List<El> stored;
            synchronized (ChatServer.this) {
                presence = type == null ? p : null;
                for (Conn c : online.values()) {
                    if (c != this && (user.equals(c.user) || roster(c.user).containsKey(user + "@" + Data.DOMAIN))) {
                        watchers.add(c);
                    }
                    if (c != this && c.presence != null && roster(user).containsKey(c.user + "@" + Data.DOMAIN)) {
                        theirs.add(c.presence.copy().attr("to", jid()));
                    }
                }
                stored = initial ? offline.remove(user) : null;
                if (type != null) {
                    leaveRooms(p);
                }
            }
            for (Conn c : watchers) {
                c.send(p.copy().attr("to", c.jid()));
            }
            if (initial) {
                for (El e : theirs) {
                    send(e);
                }
                for (int i = 0; stored != null && i < stored.size(); i++) {
                    send(stored.get(i).attr("to", jid()));
                }
            }
        }

        private void leaveRooms(El p) {
            for (Map.Entry<String, Room> r : new ArrayList<Map.Entry<String, Room>>(rooms.entrySet())) {
                String nick = r.getValue().nickOf(this);
                if (nick != null) {
                    leave(r.getValue(), r.getKey(), nick, p);
                }
            }
        }

        /** End of the session: unavailable to the others, out of rooms and the session lists. */
        private void end() {
            if (presence != null) {
                presence(new El("presence").attr("type", "unavailable").attr("from", jid()));
            }
            synchronized (ChatServer.this) {
                leaveRooms(new El("presence").attr("type", "unavailable"));
                if (resource != null && online.get(jid()) == this) {
                    online.remove(jid());
                }
                if (httpId != null) {
                    httpSessions.remove(httpId);
                }
                conns.remove(this);
            }
            close();
        }
    }
}
