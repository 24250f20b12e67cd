/*
 * Builds or wraps an XMPP message stanza with to and type attributes, and reads or writes its text
 * body child.
 */
package unnamed;

/** A message stanza. */
public class GroupMessage extends XmlElement {

    public GroupMessage(String to, String type) {
        super(null, "message");
        setAttribute("to", to);
        setAttribute("type", type);
    }

    public GroupMessage(XmlElement other) {
        super(other);
    }

    public void setBody(String body) {
        setChild(null, "body").setText(body);
    }

    public String getBody() {
        XmlElement b = getChild(null, "body");
        // Null when the stanza has no body child.
        return b == null ? null : b.getText();
    }
}
