package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Invites contacts to a room: the room name (SHOW_ROOM_NAME) and the available contacts to pick
 * (SHOW_CONTACTS); the action button sends an invitation to each checked one.
 */
final class InviteScreen extends MenuScreen {

	InputField roomField = new InputField(Session.strings.get(907), "", 64, 0);
	TextItem actionButton = new TextItem("");
	private TextItem cancelItem = new TextItem(Session.strings.get(18));
	private CheckList contactList = new CheckList(false, true);

	/** Jids of the rows of contactList. */
	private Vector jids = new Vector();

	InviteScreen(String roomJid, int flags) {
		setTitle(Session.strings.get(259));
		if ((flags & ScreenFlags.SHOW_ROOM_NAME) != 0) {
			addMenuItem(roomField);
		}
		if ((flags & ScreenFlags.SHOW_CONTACTS) != 0) {
			for (Enumeration e = XmppClient.getInstance().getRoster().entries.elements(); e.hasMoreElements(); ) {
				Contact c = (Contact) e.nextElement();
				if (!(c instanceof RoomContact) && c.isAvailable()) {
					CheckItem row = new CheckItem(c.getName());
					row.setFocusable(true);
					contactList.addItem(row);
					jids.addElement(c.jid);
				}
			}
			addMenuItem(contactList);
		}
		setActiveMenu(new Screen(""));
		activeMenu.addItem(actionButton);
		activeMenu.addItem(cancelItem);
	}

	public void onMenuItemSelected(Screen menu, MenuItem item) {
		if (item == actionButton) {
			Vector rows = contactList.getItems();
			for (int i = 0; i < rows.size(); i++) {
				if (((CheckItem) rows.elementAt(i)).checked) {
					ChatScreen.sendInvite(roomField.getText(), (String) jids.elementAt(i));
				}
			}
		}
		ScreenManager.getInstance().returnTo(this);
	}
}
