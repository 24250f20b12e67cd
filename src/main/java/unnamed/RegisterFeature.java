/*
 * Creates an account in-band. start sends an IQ set whose jabber:iq:register query holds the node
 * of the router's JID and its password, then waits for the reply with the same id. A result reply
 * dispatches ACCOUNT_REGISTERED and moves the router to its next feature; any other reply
 * dispatches a login error.
 */
package unnamed;

public final class RegisterFeature extends XmppFeature implements PacketListener {

    public RegisterFeature() {
        super("http://jabber.org/features/iq-register");
    }

    public final void start(PacketRouter session) {
        this.router = session;

        IqRequest req = new IqRequest(null, "set");
        XmlElement query = req.addElement("jabber:iq:register", "query");
        query.addElement("jabber:iq:register", "username").setText(Contact.getNode(this.router.jid));
        query.addElement("jabber:iq:register", "password").setText(this.router.password);

        // set up to receive answer
        TopicFilter filter = new TopicFilter("iq",
                new String[]{"id"}, new String[]{req.getAttribute("id")});

        PacketRouter br = router;
        TopicFilter bq = filter;
        PacketListener bpl = this;

        // The listener is registered before sending, so the reply matched by the request id is
        // handled even if it arrives at once.
        br.registerListener(bq, bpl, true);

        this.router.send(req);
    }

    public final void handlePacket(XmlElement packet) {
        String msg = "Error creating account";
        if (packet.getAttribute("type").equals("result")) {
            // account created
            Registry.dispatch(Registry.ACCOUNT_REGISTERED, null);

            router.nextFeature();
            return;
        }
        XmlElement error;
        if ((error = packet.getChild(null, "error")) != null) {

            // Each child of the error element overwrites msg, so the last child's element name is
            // what gets reported. With no error child, or an empty one, the default text stays.
            for (int i = 0; i < error.getChildren().length; i++) {
                msg = error.getChildren()[i].name;
            }
        }

        Registry.dispatch(Registry.LOGIN_ERROR, msg);
    }
}
