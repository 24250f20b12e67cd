package unnamed;

/** A stream feature the client negotiates when the server offers its namespace. */
public abstract class XmppFeature {
    public final String namespace;
    public PacketRouter router;

    protected XmppFeature(String namespace) {
        this.namespace = namespace;
    }

    public abstract void start(PacketRouter session);
}
