/*
 * Negotiates STARTTLS. start sends a starttls element and listens for the reply. On proceed the
 * connection is upgraded, TLS_STARTED is dispatched and the stream restarts; any other reply moves
 * on to the router's next feature. handlePacket uses the session stored by start, so start must
 * run first.
 */
package unnamed;

import java.io.IOException;

public final class TlsFeature extends XmppFeature implements PacketListener {

    private PacketRouter session;

    public TlsFeature() {
        super("urn:ietf:params:xml:ns:xmpp-tls");
    }

    public final void start(PacketRouter session) {
        this.session = session;

        XmlElement starttls = new XmlElement(namespace, "starttls");
        TopicFilter filter = new TopicFilter("*", null, null);

        PacketRouter br = session;
        TopicFilter bq = filter;
        PacketListener bpl = this;

        br.registerListener(bq, bpl, true);

        session.send(starttls);
    }

    public final void handlePacket(XmlElement packet) {
        if ("proceed".equals(packet.name)) {
            try {
                session.startTls();
                Registry.dispatch(Registry.TLS_STARTED, null);
            } catch (IOException e) {
                e.printStackTrace();
                Registry.dispatch(Registry.LOGIN_ERROR, "Cannot start TLS");
                return;
            }
            // The stream restarts only after TLS is up; when startTls throws, the method returns
            // before reaching this line.
            session.restartStream();

        } else {
            session.nextFeature();
        }
    }
}
