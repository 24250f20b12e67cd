package unnamed;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;

/**
 * The chat session (one per program): opens the stream through ProxyConnector, logs in, then
 * fetches the roster, sends the initial presence, keeps the connection alive and answers pings.
 */
public final class XmppClient implements PacketListener {
    private static final long KEEP_ALIVE_MS = 60000;
    private static XmppClient instance;
    private static String logPrefix = "";
    /** The page that room invitations link to. */
    public static String serverUrl = "http://apps.vendor.example/chat-for-facebook-pro/room";
    /** The own bare jid. */
    public String jid;
    /** The sender label of own room messages when no nick is known. */
    public String pendingStatus = "";
    RosterScreen listener;
    private PacketRouter stream;
    private Transport transport;
    private final Roster roster = new Roster(this);
    private final Contact me = new Contact(null, null, "both", null, null);
    private VCardManager vCardManager;
    private TimerTask keepAlive;

    public static synchronized XmppClient getInstance() {
        if (instance == null) {
            instance = new XmppClient();
        }
        return instance;
    }

    public static void setLogPrefix(String prefix) {
        logPrefix = prefix;
    }

    static void log(String msg) {
        System.out.println(logPrefix + " " + msg);
    }

    public PacketRouter getStream() {
        return stream;
    }

    public PacketRouter getBinder() {
        ensureBinder();
        return stream;
    }

    /** Makes sure there is a stream to subscribe to (an unconnected one before login). */
    public void ensureBinder() {
        if (stream == null) {
            stream = new PacketRouter(this);
        }
    }

    public Roster getRoster() {
        return roster;
    }

    public Contact getContact() {
        return me;
    }

    public VCardManager getVCardManager() {
        return vCardManager;
    }

    public void setListener(RosterScreen listener) {
        this.listener = listener;
    }

    public void sendStanza(XmlElement stanza) {
        if (stream != null) {
            stream.send(stanza);
        }
    }

    public void handleStanza(XmlElement stanza) {
        sendStanza(stanza);
    }

    /** Prepares a new stream for the stored user; modeTest probes the connections afresh. */
    public void openStream(boolean testMode, boolean modeTest) {
        stopKeepAlive();
        AppConfig config = AppConfig.getInstance();
        if (modeTest) {
            Settings.getInstance().connectionPort = 0;
        }
        vCardManager = null;
        stream = new PacketRouter(this);
        stream.domain = AppConfig.SERVER_PREFIX.substring(1);
        stream.jid = config.getWithDefault(AppConfig.KEY_USER, "") + AppConfig.SERVER_PREFIX;
        stream.password = config.getWithDefault(AppConfig.KEY_PASSWORD, "");
        transport = ProxyConnector.openConnection(stream);
    }

    /** Connects and negotiates; progress and errors arrive as Registry events. */
    public void login(boolean reloadRoster) {
        if (reloadRoster) {
            roster.load();
        }
        try {
            stream.open(transport);
        } catch (IOException e) {
            log("connect: " + e);
            stream.fail(Registry.CONNECT_FAILED);
        }
    }

    /** Called by the stream once the resource is bound and the session started. */
    void sessionStarted(final PacketRouter r) {
        jid = Contact.bareJid(r.jid);
        me.jid = jid;
        me.resource = Contact.nickOf(r.jid);
        Settings.getInstance().save();
        r.registerListener(new TopicFilter("presence", null, null), roster, false);
        r.registerListener(new TopicFilter("message", null, null), roster, false);
        TopicFilter push = new TopicFilter("iq", new String[]{"type"}, new String[]{"set"});
        push.child = new TopicFilter("query", null, null);
        r.registerListener(push, roster, false);
        TopicFilter ping = new TopicFilter("iq", new String[]{"type"}, new String[]{"get"});
        ping.child = new TopicFilter("ping", null, null);
        r.registerListener(ping, this, false);
        roster.fetch(new Runnable() {
            public void run() {
                sendStanza(new PageRef(null, null, null, null, 0));
                keepAlive = new TimerTask() {
                    public void run() {
                        r.write(" ");
                    }
                };
                Base64Util.timer.schedule(keepAlive, KEEP_ALIVE_MS, KEEP_ALIVE_MS);
                vCardManager = new VCardManager(XmppClient.this);
                if (listener != null) {
                    listener.onSessionStarted();
                }
                Registry.dispatch(Registry.SESSION_STARTED, r);
            }
        });
    }

    /** Answers the server's pings. */
    public void handlePacket(XmlElement packet) {
        IqRequest result = new IqRequest(packet.getAttribute("from"), "result");
        result.setAttribute("id", packet.getAttribute("id"));
        sendStanza(result);
    }

    /** Stops the keep-alive and ends the stream. */
    public void stopKeepAlive() {
        if (keepAlive != null) {
            keepAlive.cancel();
            keepAlive = null;
        }
        if (stream != null) {
            stream.close();
        }
    }

    /** Session commands: 5 logs out (unavailable presence, then the stream is closed). */
    public void fire(int event, Object data) {
        if (event == 5) {
            sendStanza(new PageRef(null, "unavailable", null, null, 0));
            stopKeepAlive();
            roster.save();
        }
    }

    /** Shows a notice: kind 1 is a warning, with the title of that string id. */
    public void notifyListener(int kind, int titleId, int textId, String text) {
        ScreenManager.showAlert(kind == 1 ? AlertType.WARNING : AlertType.INFO,
                Strings.getInstance().get(titleId), text != null ? text : Strings.getInstance().get(textId));
    }
}
