/*
 * Builds an iq stanza with a fresh id ("q1", "q2" and so on) from a class-wide counter. send
 * registers the request as listener for answers carrying that id, then sends the stanza.
 */
package unnamed;

/** An iq stanza with its own id; send() hands the answer to a callback. */
public class IqRequest extends XmlElement implements PacketListener {
    private static int counter;
    private IqCallback callback;

    public IqRequest(String to, String type) {
        super(null, "iq");
        setAttribute("to", to);
        setAttribute("type", type);
        setAttribute("id", "q" + (++counter));
    }

    public void send(XmppClient client, IqCallback cb) {
        send(client.getStream(), cb);
    }

    public void send(PacketRouter router, IqCallback cb) {
        callback = cb;
        if (cb != null) {
            // The listener is registered before sending, so an early answer still finds it; with
            // no callback, nothing listens.
            router.registerListener(new TopicFilter("iq", new String[]{"id"},
                    new String[]{getAttribute("id")}), this, true);
        }
        router.send(this);
    }

    public void handlePacket(XmlElement packet) {
        // Any type other than result, including a missing one, goes to onError.
        if ("result".equals(packet.getAttribute("type"))) {
            callback.onResult(packet);
        } else {
            callback.onError(packet);
        }
    }
}
