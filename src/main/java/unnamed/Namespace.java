package unnamed;

/** XML namespaces the program uses. */
public final class Namespace {
    public static final String NS_PING = "urn:xmpp:ping";
    public static final String NS_ROSTER = "jabber:iq:roster";
    /** Room invitations (x with an invite child). */
    public static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    /** Any namespace, in paths. */
    public static final String defaultUri = null;
    public static final String queryUri = "item";
    static final String STREAMS = "http://etherx.jabber.org/streams";
    static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String SESSION = "urn:ietf:params:xml:ns:xmpp-session";
}
