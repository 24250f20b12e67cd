package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;


/**
 * The main roster screen: the contact groups, the open chats and the roster menu. XmppClient calls
 * onSessionStarted once logged in, and processContact whenever a contact changes.
 */
public final class RosterScreen extends MenuScreen implements EventListener {

	private static RosterScreen instance;

	static Strings strings = Strings.getInstance();

	/** Bare jid -> open chat screen (Session or ChatScreen). */
	public static Hashtable chatScreens = new Hashtable();

	/** Jids shown even while offline: those whose chat was opened. */
	public static Vector allowedJids = new Vector();

	/** Registry alias of the main group. */
	public final String selfKey = "#self";

	public Dialog activeDialog;
	public boolean logoutPending;

	public final RosterModel list = new RosterModel(this);

	/** Keeps the focus on the row whose chat is opened. */
	public final RosterModel chatTracker = list;

	public final MenuItem topBar = titleBar;
	public final MenuItem bottomBar = softKeyBar;
	public InputField filterField = new InputField("", "", 64, 0);
	public int displayHeight;

	/** The chat screen now showing, if any. */
	Session shownChat;

	/** Contact -> the group that holds its row. */
	private final Hashtable contacts = new Hashtable();

	/** The contacts of the main group, kept up to date by ContactCleanupTask. */
	private final Hashtable mainContacts = new Hashtable();

	/** Rooms pinged by PresenceTimerTask. */
	private final Vector rooms = new Vector();

	/** The periodic tasks of the session. */
	private TimerTask cleanupTask;
	private TimerTask pingTask;

	private boolean offlineShown;

	private final TextItem removeItem = new TextItem(strings.get(920));
	private final TextItem offlineItem = new TextItem(strings.get(966));
	private final TextItem logoutItem = new TextItem(strings.get(962));
	private final TextItem exitItem = new TextItem(strings.get(964));

	private RosterScreen() {
		setTitle(strings.get(254));
		scroller = new ScrollListener(this);
		displayHeight = ScreenManager.getInstance().getHeight();
		setActiveMenu(new Screen(""));
		activeMenu.addItem(removeItem);
		activeMenu.addItem(offlineItem);
		activeMenu.addItem(logoutItem);
		activeMenu.addItem(exitItem);
	}

	public static synchronized RosterScreen getInstance() {
		if (instance == null) {
			instance = new RosterScreen();
		}
		return instance;
	}

	static Strings getStrings() {
		return strings;
	}

	static XmppClient getClient(RosterScreen screen) {
		return XmppClient.getInstance();
	}

	/** The main group (registered under selfKey), created when asked. */
	static RosterGroup findGroup(boolean create) {
		RosterScreen screen = getInstance();
		RosterGroup group = (RosterGroup) GroupBase.groupRegistry.get(screen.selfKey);
		if (group == null && create) {
			group = RosterGroup.create(strings.get(254), screen.list, false);
			GroupBase.groupRegistry.put(screen.selfKey, group);
		}
		return group;
	}

	/**
	 * Puts the contact's row, sorted, in its group (the main group when it has none); a room that
	 * was left loses its row. Also updates the presence icon of the contact's open chat.
	 */
	static void processContact(RosterScreen screen, Contact contact) {
		if (contact instanceof RoomContact && !screen.rooms.contains(contact)) {
			screen.rooms.addElement(contact);
		}
		RosterGroup group = contact.group == null || contact.group.length() == 0 ? findGroup(true)
				: RosterGroup.create(contact.group, screen.list, false);
		screen.leaveGroup(contact, group);
		screen.contacts.put(contact, group);
		if (group == findGroup(false)) {
			screen.mainContacts.put(contact, group);
		}
		if (contact instanceof RoomContact && ChatStore.getInstance().getStatus(contact.jid) == 2) {
			group.removeItem(contact);
			screen.requestLayout();
		} else if (group.updateItem(contact)) {
			screen.requestLayout();
		}
		Session chat = (Session) chatScreens.get(contact.jid);
		if (chat != null) {
			chat.showContactMenu();
		}
	}

	/** Takes the contact's row out of the group it was in, unless that is the given one. */
	private void leaveGroup(Contact contact, RosterGroup group) {
		RosterGroup old = (RosterGroup) contacts.remove(contact);
		mainContacts.remove(contact);
		if (old != null && old != group && GroupBase.groupRegistry.get(old.groupKey) == old) {
			old.removeItem(contact);
		}
	}

	void removeRosterEntry(Contact contact) {
		leaveGroup(contact, null);
		rooms.removeElement(contact);
		allowedJids.removeElement(contact.jid);
		requestLayout();
	}

	/** Shows the roster, listens for messages and starts the periodic tasks. */
	public void onSessionStarted() {
		XmppClient client = getClient(this);
		PacketRouter binder = client.getBinder();
		binder.subscribe(new TopicFilter("message", null, null), new IncomingMessageHandler(this), false);
		Registry.register(new TopicFilter(VCardManager.VCARD_CHANGED, null, null), this);
		synchronized (ScreenManager.getLock()) {
			if (logoutPending) {
				// rows, chats and tasks of the session that was logged out
				logoutPending = false;
				while (list.groups.size() > 0) {
					list.dispose((GroupBase) list.groups.elementAt(0));
				}
				resetSelection();
				GroupBase.groupRegistry.clear();
				contacts.clear();
				mainContacts.clear();
				rooms.removeAllElements();
				chatScreens.clear();
				allowedJids.removeAllElements();
			}
			setTitle(client.getContact().getName());
			for (Enumeration e = client.getRoster().entries.elements(); e.hasMoreElements(); ) {
				processContact(this, (Contact) e.nextElement());
			}
			ScreenManager.getInstance().showScreen(this, false);
		}
		if (cleanupTask != null) {
			cleanupTask.cancel();
			pingTask.cancel();
		}
		cleanupTask = new ContactCleanupTask(this, mainContacts);
		pingTask = new PresenceTimerTask(rooms);
		Base64Util.timer.schedule(cleanupTask, 60000, 60000);
		Base64Util.timer.schedule(pingTask, 120000, 120000);
		client.getVCardManager().refresh();
	}

	/** One's own vCard (VCardManager.refresh through PhotoHandler) gives the title its name. */
	public void onEvent(String type, Object data) {
		if (((Object[]) data)[0] == getClient(this).getContact()) {
			synchronized (ScreenManager.getLock()) {
				setTitle(getClient(this).getContact().getName());
				requestLayout();
			}
		}
	}

	boolean isOfflineShown() {
		return offlineShown;
	}

	/** Contact of the chat now showing, or null. */
	Contact getCurrentChat() {
		return shownChat == null ? null : shownChat.contact;
	}

	/** Opens (creating when needed) the chat screen for a jid. */
	void selectJid(String jid) {
		Roster roster = getClient(this).getRoster();
		Contact contact = roster.find(jid);
		if (contact == null && jid.indexOf("@conference.") > 0) {
			// a room that the roster does not hold (an invitation's), named by its Base64 local part
			contact = new RoomContact(Contact.bareJid(jid), Base64Util.decode(Contact.localPart(jid)), null);
		}
		if (contact == null) {
			return;
		}
		Session chat = (Session) chatScreens.get(contact.jid);
		if (chat == null) {
			if (contact instanceof RoomContact) {
				// joins the room under the own nick (the Base64 of the own local part by default)
				XmppClient client = getClient(this);
				if (contact.nick == null) {
					contact.nick = Base64Util.encode(Contact.localPart(client.jid));
				}
				chat = new ChatScreen(contact);
				// kept from here on, so its presences and messages reach it; "Add to contacts" adds it for good
				roster.entries.put(contact.jid, contact);
				client.sendStanza(new PageRef(contact.jid + "/" + contact.nick, null, null, null, 0));
			} else {
				chat = new Session(contact, jid);
				chat.setupCommands();
			}
			chatScreens.put(contact.jid, chat);
		}
		if (!allowedJids.contains(contact.jid)) {
			allowedJids.addElement(contact.jid);
		}
		ScreenManager.getInstance().show(chat, this);
	}

	/** FIRE opens the chat of the selected row (item may be a part of it). */
	public void onItemAction(MenuItem item) {
		MenuItem row = list.getSelectedItem();
		if (row instanceof ContactItem) {
			((ContactItem) row).openChat();
		}
	}

	public void onMenuItemSelected(Screen menu, MenuItem item) {
		if (item == removeItem) {
			MenuItem row = list.getSelectedItem();
			if (row instanceof ContactItem) {
				activeDialog = new RemoveContactCallback(this, this, strings.get(920),
						((ContactItem) row).contact.getName(),
						new String[] { strings.get(9), strings.get(18) }, (ContactItem) row);
				activeDialog.show();
			}
		} else if (item == offlineItem) {
			offlineShown = !offlineShown;
			offlineItem.setText(strings.get(offlineShown ? 967 : 966));
			for (Enumeration e = getClient(this).getRoster().entries.elements(); e.hasMoreElements(); ) {
				processContact(this, (Contact) e.nextElement());
			}
		} else if (item == logoutItem) {
			// every button of these two dialogs acts; the left soft key closes them
			activeDialog = new ConfirmCallback(this, this, strings.get(962), strings.get(963),
					new String[] { strings.get(962) });
			activeDialog.show();
		} else if (item == exitItem) {
			activeDialog = new ExitCallback(this, strings.get(964), strings.get(965),
					new String[] { strings.get(964) });
			activeDialog.show();
		}
	}

	/** Keys the login screen leaves go to the roster list, not to one that was logged out. */
	static boolean handleKey(int keyCode, RegisterScreen screen) {
		return instance != null && !instance.logoutPending && instance.list.groups.size() > 0 && instance.handleKey(keyCode);
	}

	static int getScrollTop(RosterScreen screen) {
		return screen.scrollOffset;
	}

	/** Scrolls the list by the given offset. */
	static void setScrollY(RosterScreen screen, int offset) {
		screen.scrollBy(offset);
	}

	static void adjustScrollY(RosterScreen screen, int offset) {
		screen.scrollBy(offset);
	}

	/** A scroll moves every row: the whole screen is repainted. */
	void setScrolling(boolean scrolling) {
		if (scrolling) {
			setDirty(true);
		}
	}
}
