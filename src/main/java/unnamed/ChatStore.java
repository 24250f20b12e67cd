package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the chats on the phone, in the record store "chats": for each jid its status (0 kept,
 * 2 left) and its last lines.
 */
final class ChatStore {

	private static final String NAME = "chats";

	private static ChatStore instance;

	private static Boolean enabled;

	/** jid -> Integer status. */
	private Hashtable status = new Hashtable();

	/** jid -> Vector of shown lines. */
	private Hashtable logs = new Hashtable();

	static ChatStore getInstance() {
		if (instance == null) {
			instance = new ChatStore();
			instance.load();
		}
		return instance;
	}

	/** True when the record store can be opened. */
	static boolean isEnabled() {
		if (enabled == null) {
			try {
				RecordStore.openRecordStore(NAME, true).closeRecordStore();
				enabled = Boolean.TRUE;
			} catch (Exception e) {
				enabled = Boolean.FALSE;
			}
		}
		return enabled.booleanValue();
	}

	/** The stored chats whose contacts the roster knows. */
	static Vector loadHistory() {
		Vector result = new Vector();
		Roster roster = XmppClient.getInstance().getRoster();
		for (Enumeration e = getInstance().status.keys(); e.hasMoreElements(); ) {
			Contact c = roster.getContact((String) e.nextElement());
			if (c != null) {
				result.addElement(c);
			}
		}
		return result;
	}

	/** jid -> open chat screen. */
	static Hashtable getOpenChats() {
		return RosterScreen.chatScreens;
	}

	/** A message that carries a room invitation. */
	static boolean isRoomInvite(PageRef message) {
		XmlElement x = message.getChild(Namespace.MUC_USER, "x");
		return x != null && x.getChild(null, "invite") != null;
	}

	/** The kept lines of a chat (created empty). */
	Vector getLog(String jid) {
		Vector log = (Vector) logs.get(jid);
		if (log == null) {
			log = new Vector();
			logs.put(jid, log);
		}
		return log;
	}

	/** Status of a stored chat, -1 when there is none. */
	int getStatus(String jid) {
		Integer s = (Integer) status.get(jid);
		return s == null ? -1 : s.intValue();
	}

	/** Keeps the chat in the store; a chat stored before keeps its status. */
	void closeChat(Contact contact, int newStatus) {
		if (!status.containsKey(contact.jid)) {
			status.put(contact.jid, new Integer(newStatus));
		}
	}

	/**
	 * Stores the chat's status and updates its roster row; a null status (re)opens the chat.
	 */
	void updateStatus(Contact contact, Integer newStatus) {
		status.put(contact.jid, newStatus == null ? new Integer(0) : newStatus);
		save();
		RosterScreen roster = RosterScreen.getInstance();
		synchronized (ScreenManager.getLock()) {
			RosterScreen.processContact(roster, contact);
		}
		if (newStatus == null) {
			roster.selectJid(contact.jid);
		}
	}

	void save() {
		if (!isEnabled()) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(status.size());
			for (Enumeration e = status.keys(); e.hasMoreElements(); ) {
				String jid = (String) e.nextElement();
				Vector log = getLog(jid);
				out.writeUTF(jid);
				out.writeInt(getStatus(jid));
				out.writeInt(log.size());
				for (int i = 0; i < log.size(); i++) {
					out.writeUTF((String) log.elementAt(i));
				}
			}
			Settings.writeStore(NAME, bytes.toByteArray());
		} catch (Exception e) {
			DebugLog.trace();
		}
	}

	private void load() {
		if (!isEnabled()) {
			return;
		}
		try {
			byte[] data = Settings.readStore(NAME);
			if (data == null) {
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int n = in.readInt(); n > 0; n--) {
				String jid = in.readUTF();
				status.put(jid, new Integer(in.readInt()));
				Vector log = getLog(jid);
				for (int i = in.readInt(); i > 0; i--) {
					log.addElement(in.readUTF());
				}
			}
		} catch (Exception e) {
			DebugLog.trace();
		}
	}
}
