package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** A roster contact: its presences per resource and the messages kept for it. */
public class Contact {
    /**
     * Presence icon suffixes, by presence index; icons are /presence_<suffix>.png. The icon tables
     * give slots 0 and 1 the icon of suffix 1 and slots 3 and 4 that of suffix 3, and fall back to
     * slot 5: the shows sharing an icon stand side by side and offline is 5.
     */
    public static final String[] PRESENCE_SUFFIXES = {"chat", "available", "dnd", "away", "xa", "unavailable", "muc", "muc-offline"};
    private static final String SHOW_RANK = " dnd xa away available chat";

    public String jid;
    public String name;
    public String group;
    public String subscription;
    public String photoHash;
    public String nick;
    /** The real address behind an entry (a room occupant's jid), or null. */
    public String address;
    String resource;
    /** resource -> PageRef (presence) */
    protected final Hashtable resources = new Hashtable();
    /** Messages kept for this contact. */
    protected final Vector pages = new Vector();
    /** Object[]{jid, Vector of messages not yet shown} */
    protected final Vector pending = new Vector();

    public Contact(String jid, String name, String subscription, String group, String address) {
        this.jid = jid;
        this.name = name;
        this.subscription = subscription;
        this.group = group;
        this.address = address;
    }

    public String getName() {
        return name != null && name.length() > 0 ? name : jid;
    }

    public String getAddress() {
        return getName();
    }

    public String getNickname() {
        return nick;
    }

    public String getResource() {
        return resource;
    }

    public String getBareJid() {
        return bareJid(jid);
    }

    /** An iq addressed to this contact (type "get" when null). */
    public XmlElement createIq(String type) {
        return new IqRequest(jid, type == null ? "get" : type);
    }

    /** The presence of a resource (or full jid); null gives the best one. */
    public PageRef getPresence(String res) {
        if (res != null && res.indexOf('@') >= 0) {
            res = nickOf(res);
        }
        if (res != null) {
            return (PageRef) resources.get(res);
        }
        PageRef best = null;
        for (Enumeration e = resources.elements(); e.hasMoreElements(); ) {
            PageRef p = (PageRef) e.nextElement();
            if (best == null || rank(p) > rank(best)) {
                best = p;
            }
        }
        return best;
    }

    private static int rank(PageRef p) {
        String show = p.getShow();
        return SHOW_RANK.indexOf(show == null ? "available" : show);
    }

    /** Index into PRESENCE_SUFFIXES of the best presence. */
    public int getPresenceIndex() {
        PageRef p = getPresence(null);
        if (p == null) {
            return 5;
        }
        String show = p.getShow();
        for (int i = 0; show != null && i < 5; i++) {
            if (PRESENCE_SUFFIXES[i].equals(show)) {
                return i;
            }
        }
        return 1;
    }

    public boolean isAvailable() {
        return !resources.isEmpty();
    }

    /** Greater sorts first: available contacts, then by name. */
    public int compareTo(Contact other) {
        int a = (isAvailable() ? 1 : 0) - (other.isAvailable() ? 1 : 0);
        return a != 0 ? a : other.getName().toLowerCase().compareTo(getName().toLowerCase());
    }

    /** Records a presence stanza of one resource (unavailable removes it). */
    void updatePresence(XmlElement presence) {
        String res = nickOf(presence.getAttribute("from"));
        res = res == null ? "" : res;
        if ("unavailable".equals(presence.getAttribute("type"))) {
            resources.remove(res);
        } else {
            resources.put(res, new PageRef(presence));
        }
    }

    /** Keeps a message for this contact, unread under the given address (the contact's when null). */
    public void sendTo(String from, GroupMessage message) {
        PageRef page = new PageRef(message);
        pages.addElement(page);
        String key = from != null ? from : jid;
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                Object[] entry = (Object[]) pending.elementAt(i);
                if (key.equals(entry[0])) {
                    ((Vector) entry[1]).addElement(page);
                    return;
                }
            }
            Vector v = new Vector();
            v.addElement(page);
            pending.addElement(new Object[]{key, v});
        }
    }

    public boolean hasUnread() {
        for (int i = 0; i < pending.size(); i++) {
            if (((Vector) ((Object[]) pending.elementAt(i))[1]).size() > 0) {
                return true;
            }
        }
        return false;
    }

    public Vector getUnreadEntries() {
        return pending;
    }

    public Vector getPendingEntries() {
        return pending;
    }

    /** The kept messages, or null when there are none. */
    public PageRef[] getPages() {
        return toArray(pages);
    }

    static PageRef[] toArray(Vector v) {
        if (v.isEmpty()) {
            return null;
        }
        PageRef[] out = new PageRef[v.size()];
        v.copyInto(out);
        return out;
    }

    public static String bareJid(String jid) {
        int i = jid == null ? -1 : jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    public static String getBareJid(String jid) {
        return bareJid(jid);
    }

    /** The part before '@' ("" when there is none). */
    public static String localPart(String jid) {
        int i = jid == null ? -1 : jid.indexOf('@');
        return i < 0 ? "" : jid.substring(0, i);
    }

    public static String getNode(String jid) {
        return localPart(jid);
    }

    /** The resource (a room occupant's nick), or null. */
    public static String nickOf(String jid) {
        int i = jid == null ? -1 : jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    /** Drops a pending subscription request of that jid. */
    public static void forgetContact(String jid) {
        XmppClient.getInstance().getRoster().presences.remove(bareJid(jid));
    }
}
