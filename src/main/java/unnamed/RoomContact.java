package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/** A chat room in the roster: its presences are those of its occupants. */
public class RoomContact extends Contact {
    public String roomName;

    public RoomContact(String jid, String roomName, String nick) {
        super(jid, roomName, "none", null, null);
        this.roomName = roomName;
        this.nick = nick;
    }

    /** An own message (no sender yet: MessageComposer's copy) shows when the room hands it back. */
    public void sendTo(String from, GroupMessage message) {
        if (message.getAttribute("from") != null) {
            super.sendTo(from, message);
        }
    }

    /** The occupants' presences, or null when nobody is in. */
    public PageRef[] getPages() {
        Vector v = new Vector();
        for (Enumeration e = resources.elements(); e.hasMoreElements(); ) {
            v.addElement(e.nextElement());
        }
        return toArray(v);
    }
}
