/*
 * A command whose action is itself. run builds a MenuScreen listing the contact's name, address,
 * presence status and, for a room, the room name and decoded nickname, with a single back item. It
 * then shows that screen over the chat; choosing any item returns from it.
 */
package unnamed;

/**
 * Shows the profile of a chat's contact: name, address, status and, for a room, its name and the
 * own nickname.
 */
final class ProfileCommand extends UiCommand implements Runnable {

	private final Session chat;
	private final Contact contact;

	ProfileCommand(Session chat, Contact contact) {
		this.chat = chat;
		this.contact = contact;
		action = this;
	}

	public void run() {
		final TextItem back = new TextItem(Session.strings.get(969));
		MenuScreen profile = new MenuScreen() {
			public void onMenuItemSelected(Screen menu, MenuItem item) {
				ScreenManager.getInstance().returnTo(this);
			}
		};
		profile.setTitle(contact.getName());
		profile.addMenuItem(new TextItem(contact.getName()));
		profile.addMenuItem(new TextItem(contact.jid));
		PageRef presence = contact.getPresence(null);
		if (presence != null && presence.getStatus() != null) {
			profile.addMenuItem(new TextItem(presence.getStatus()));
		}
		if (contact instanceof RoomContact) {
			RoomContact room = (RoomContact) contact;
			profile.addMenuItem(new TextItem(Session.strings.get(907) + ": " + room.roomName));
			if (room.getNickname() != null) {
				profile.addMenuItem(new TextItem(Base64Util.decode(room.getNickname())));
			}
		}
		profile.setActiveMenu(new Screen(""));
		profile.activeMenu.addItem(back);
		ScreenManager.getInstance().show(profile, chat);
	}
}
