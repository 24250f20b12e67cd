package unnamed;

/** A stored stanza: a presence (with its display state) or a kept message. */
public class PageRef extends XmlElement {
    /** 0: normal icon, 1: phone icon. */
    public int state;

    public PageRef(XmlElement other) {
        super(other);
    }

    /** A presence stanza. */
    public PageRef(String to, String type, String show, String status, int priority) {
        super(null, "presence");
        setAttribute("to", to);
        setAttribute("type", type);
        if (show != null) {
            addChild(null, "show").setText(show);
        }
        if (status != null) {
            addChild(null, "status").setText(status);
        }
        addChild(null, "priority").setText(String.valueOf(priority));
    }

    public String getShow() {
        XmlElement s = getChild(null, "show");
        return s == null ? null : s.getText();
    }

    public String getStatus() {
        XmlElement s = getChild(null, "status");
        return s == null ? null : s.getText();
    }
}
