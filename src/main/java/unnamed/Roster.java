/*
 * Keeps the account's contacts keyed by bare address. fetch asks the server for the roster,
 * applies each item through update, drops contacts the server no longer lists and saves.
 * handlePacket applies roster pushes, stores subscription requests and feeds presences and
 * messages to the matching contact. Changes are passed to the roster screen. save and load share
 * one record layout, so a change to one must be matched in the other.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The contacts of the account (jabber:iq:roster), their presences and messages; kept in a record
 * store between runs so photo hashes survive.
 */
public final class Roster implements PacketListener {
    /** bare jid -> Contact */
    public Hashtable entries = new Hashtable();
    /** bare jid -> PageRef: subscription requests not yet answered */
    public Hashtable presences = new Hashtable();
    private final XmppClient client;

    Roster(XmppClient client) {
        this.client = client;
    }

    public Contact find(String fullJid) {
        return getContact(fullJid);
    }

    public Contact getContact(String jid) {
        return jid == null ? null : (Contact) entries.get(Contact.bareJid(jid));
    }

    public Contact findContact(String jid) {
        return getContact(jid);
    }

    /** Asks the server for the roster; then runs done (may be null). */
    void fetch(final Runnable done) {
        IqRequest iq = new IqRequest(null, "get");
        iq.addChild(Namespace.NS_ROSTER, "query");
        iq.send(client, new IqCallback() {
            public void onResult(XmlElement pkt) {
                // Contacts named in this reply, used to tell which stored ones are gone.
                Hashtable seen = new Hashtable();
                XmlElement query = pkt.getChild(Namespace.NS_ROSTER, "query");
                XmlElement[] items = query == null ? new XmlElement[0] : query.getChildren();
                for (int i = 0; i < items.length; i++) {
                    Contact c = update(items[i]);
                    if (c != null) {
                        seen.put(c.jid, c);
                    }
                }
                // Collected first and removed after the enumeration ends, so entries isn't changed
                // while it is walked. Only contacts with a subscription other than "none" are
                // dropped, so rooms, built with "none", and contacts without a subscription stay.
                Vector gone = new Vector();
                for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {
                    Contact c = (Contact) e.nextElement();
                    if (!seen.containsKey(c.jid) && c.subscription != null && !c.subscription.equals("none")) {
                        gone.addElement(c);
                    }
                }
                for (int i = 0; i < gone.size(); i++) {
                    remove((Contact) gone.elementAt(i));
                }
                save();
                if (done != null) {
                    done.run();
                }
            }

            // done also runs on an error, so a caller waiting on it goes on either way.
            public void onError(XmlElement pkt) {
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    public void refresh() {
        fetch(null);
    }

    /** Applies one roster item; returns its contact (null when removed). */
    private Contact update(XmlElement item) {
        String jid = item.getAttribute("jid");
        if (jid == null) {
            return null;
        }
        Contact c = getContact(jid);
        // A "remove" item deletes the contact if it is known and returns null, so fetch doesn't
        // count it as seen.
        if ("remove".equals(item.getAttribute("subscription"))) {
            if (c != null) {
                remove(c);
            }
            return null;
        }
        if (c == null) {
            c = jid.indexOf("@conference.") > 0 ? new RoomContact(jid, item.getAttribute("name"), null)
                    : new Contact(jid, null, null, null, null);
            entries.put(jid, c);
        }
        // Name, subscription and group are overwritten from every item and become null when the
        // item omits them.
        c.name = item.getAttribute("name");
        c.subscription = item.getAttribute("subscription");
        XmlElement group = item.getChild(null, "group");
        c.group = group == null ? null : group.getText();
        changed(c);
        return c;
    }

    private void remove(Contact c) {
        entries.remove(c.jid);
        // The screen is told only when a listener exists and the VCard manager is set, under the
        // ScreenManager lock.
        if (client.listener != null && client.getVCardManager() != null) {
            synchronized (ScreenManager.getLock()) {
                client.listener.removeRosterEntry(c);
            }
        }
    }

    /** Tells the roster screen, once the session has started (it then shows all entries). */
    private void changed(Contact c) {
        if (client.listener != null && client.getVCardManager() != null) {
            synchronized (ScreenManager.getLock()) {
                RosterScreen.processContact(client.listener, c);
            }
        }
    }

    /** Presences, messages and roster pushes of the session. */
    public void handlePacket(XmlElement p) {
        String from = p.getAttribute("from");
        String type = p.getAttribute("type");
        if ("iq".equals(p.name)) {
            XmlElement query = p.getChild(Namespace.NS_ROSTER, "query");
            // A roster push: each item is applied, the roster is saved, and the push is answered
            // with a result carrying the same id.
            if ("set".equals(type) && query != null) {
                XmlElement[] items = query.getChildren();
                for (int i = 0; i < items.length; i++) {
                    update(items[i]);
                }
                save();
                IqRequest ack = new IqRequest(from, "result");
                ack.setAttribute("id", p.getAttribute("id"));
                client.sendStanza(ack);
            }
            return;
        }
        Contact c = find(from);
        if ("presence".equals(p.name)) {
            if ("subscribe".equals(type)) {
                // kept as the roster rows read it: the request's type on a query/item child
                PageRef request = new PageRef(p);
                request.getOrCreatePath(new String[] {Namespace.defaultUri, Namespace.defaultUri},
                        new String[] {"query", Namespace.queryUri}).setAttribute("type", type);
                presences.put(Contact.bareJid(from), request);
            }
            // Only available presences (no type) and unavailable ones reach a known contact; other
            // types and unknown senders stop here.
            if (c == null || (type != null && !"unavailable".equals(type))) {
                return;
            }
            c.updatePresence(p);
            if (c instanceof RoomContact) {
                ChatScreen.handlePresence((RoomContact) c, p, type);
            }
            changed(c);
        } else if ("message".equals(p.name) && c != null && p.getChild(null, "body") != null) {
            c.sendTo(from, new GroupMessage(p));
            changed(c);
        }
    }

    /** Removes a contact; with send, also from the server's roster. */
    public void removeEntry(Contact c, boolean send) {
        entries.remove(c.jid);
        presences.remove(c.jid);
        if (send) {
            IqRequest iq = new IqRequest(null, "set");
            XmlElement item = iq.addChild(Namespace.NS_ROSTER, "query").addChild(null, "item");
            item.setAttribute("jid", c.jid);
            item.setAttribute("subscription", "remove");
            // Sent without a callback, so the local removal stands whatever the server answers.
            iq.send(client, null);
        }
        save();
    }

    /** Adds a room; with send, also to the server's roster. */
    public void addContact(RoomContact c, boolean send) {
        entries.put(c.jid, c);
        if (send) {
            IqRequest iq = new IqRequest(null, "set");
            XmlElement item = iq.addChild(Namespace.NS_ROSTER, "query").addChild(null, "item");
            item.setAttribute("jid", c.jid);
            item.setAttribute("name", c.roomName);
            iq.send(client, null);
        }
        save();
        changed(c);
    }

    /** Writes the roster to the record store (an empty one while a newer roster is pending). */
    public synchronized void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // When SyncFlags.pending is set, one empty roster is written and the flag cleared, so
            // the next save writes the entries again.
            Hashtable saved = SyncFlags.pending ? new Hashtable() : entries;
            SyncFlags.pending = false;
            out.writeInt(saved.size());
            for (Enumeration e = saved.elements(); e.hasMoreElements(); ) {
                Contact c = (Contact) e.nextElement();
                out.writeBoolean(c instanceof RoomContact);
                // Each contact is written as a room flag and then six strings in this order.
                // writeUTF can't take null, so null becomes the "\0" marker, which load turns back
                // into null.
                String[] f = {c.jid, c.name, c.subscription, c.group, c.photoHash, c.nick};
                for (int i = 0; i < f.length; i++) {
                    out.writeUTF(f[i] == null ? "\0" : f[i]);
                }
            }
            Settings.writeStore("roster", bos.toByteArray());
        } catch (IOException e) {
        }
    }

    /** Reads the stored roster. */
    synchronized void load() {
        entries.clear();
        presences.clear();
        byte[] data = Settings.readStore("roster");
        // Any exception stops reading and keeps the entries read so far; since entries and
        // presences were cleared first, an unreadable store leaves an empty roster.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Reads the count and then that many records in save's layout. Subscription, group and
            // photo hash are set after construction because the room constructor doesn't take
            // them.
            for (int n = in.readInt(); n > 0; n--) {
                boolean room = in.readBoolean();
                String[] f = new String[6];
                for (int i = 0; i < f.length; i++) {
                    f[i] = in.readUTF();
                    f[i] = f[i].equals("\0") ? null : f[i];
                }
                Contact c = room ? new RoomContact(f[0], f[1], f[5]) : new Contact(f[0], f[1], f[2], f[3], null);
                c.subscription = f[2];
                c.group = f[3];
                c.photoHash = f[4];
                entries.put(c.jid, c);
            }
        } catch (Exception e) {
        }
    }
}
