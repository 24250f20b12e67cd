package unnamed;

import java.util.Vector;

/**
 * Chat screen with one contact: a header with the contact's name, the messages and the input line.
 * Messages that arrive while the screen is not showing wait in the contact's unread entries and
 * are shown when it is.
 */
public class Session extends MenuScreen implements PacketListener {

	/** Event raised with {jid, text} for an incoming chat message. */
	public static final String MESSAGE_EVENT = "message_event";

	static Strings strings = Strings.getInstance();

	Contact contact;

	/** Bare jid of the peer. */
	String peerJid;

	Screen headerMenu = new Screen("");
	Screen messageList = new Screen("");

	/** Trimming of old messages starts at this index of messageList. */
	int firstMessageIndex = 0;
	int maxMessages = 50;

	/** Direction of the last shown message; -1 after a notice, -2 before any. */
	int lastMessageType = -2;

	/** Shown lines, kept by ChatStore. */
	Vector chatLog;

	Font messageFont = Fonts.defaultFont;
	InputField inputField = new InputField("", "", 1000, 0);
	TextItem sendCommand = new TextItem(strings.get(11));
	TextItem closeCommand = new TextItem(strings.get(969));
	TextItem composeCommand = new TextItem(strings.get(968));
	TextItem profileCommand = new TextItem(strings.get(971));
	TextItem invitationsItem = new TextItem("");

	/** Menu entry before which screens insert their own commands. */
	MenuItem insertBefore;

	/** Shows the peer's presence icon in the title. */
	StatusIndicator statusIndicator;

	SubscriptionHandle subscription;
	boolean pointerSupported;
	private boolean draining;

	public Session(Contact contact, String jid) {
		this.contact = contact;
		this.peerJid = Contact.bareJid(jid);
		statusIndicator = statusIcon;
		setTitle(contact.getName());
		headerMenu.addItem(new TextItem(contact.getName()));
		addMenuItem(headerMenu);
		addMenuItem(messageList);
		addMenuItem(inputField);
		chatLog = ChatStore.getInstance().getLog(contact.jid);
		for (int i = 0; i < chatLog.size(); i++) {
			messageList.addItem(new TextItem((String) chatLog.elementAt(i)));
		}
		subscription = XmppClient.getInstance().getBinder().subscribe(new TopicFilter("message", null, null), this, false);
	}

	void setupCommands() {
		setActiveMenu(new Screen(""));
		activeMenu.addItem(sendCommand);
		activeMenu.addItem(composeCommand);
		activeMenu.addItem(profileCommand);
		activeMenu.addItem(closeCommand);
		insertBefore = closeCommand;
	}

	/** Messages from the peer (kept by the roster as unread) are shown while this screen is showing. */
	public void handlePacket(XmlElement packet) {
		if (isFromPeer(packet)) {
			synchronized (ScreenManager.getLock()) {
				requestLayout();
			}
		}
	}

	/** {jid, body, sender tag, type, sender address, sender name} of a message stanza. */
	String[] values(XmlElement message) {
		String from = message.getAttribute("from");
		String type = message.getAttribute("type");
		XmlElement body = message.getChild(null, "body");
		if (from == null) {
			from = XmppClient.getInstance().jid;
		}
		String sender = "groupchat".equals(type) ? Base64Util.decode(Contact.nickOf(from)) : Contact.localPart(from);
		return new String[] { contact.jid, body == null ? "" : body.getText(), "",
				type == null ? "chat" : type, from, sender };
	}

	ChatMessage buildMessage(String[] values) {
		XmppClient client = XmppClient.getInstance();
		byte direction = (byte) (Contact.localPart(client.jid).equals(values[5]) ? 1 : 0);
		ChatMessage message = new ChatMessage(values[1], direction);
		message.senderName = direction == 1 ? client.getContact().getName() : contact.getName();
		message.senderTag = values[2];
		message.type = values[3];
		return message;
	}

	protected void appendMessage(ChatMessage message) {
		String text = formatSender(message) + message.body;
		appendToLog(chatLog, text, activeMenu);
		MessageItem item = new MessageItem(this, text);
		item.setWrapWidth(true, width - 10);
		item.setFocusable(true);
		item.tag = message;
		if (message.direction == 0) {
			item.setBackground(UiHelper.adjustBrightness(Theme.backgroundColor, -10));
		}
		messageList.addItem(item);
		item.setFont(messageFont);
		lastMessageType = message.direction;
		while (messageList.getItems().size() > maxMessages) {
			messageList.removeAt(firstMessageIndex);
		}
	}

	/** Keeps the line for the stored history, at most maxMessages of them. */
	void appendToLog(Vector log, String line, Screen menu) {
		log.addElement(line);
		while (log.size() > maxMessages) {
			log.removeElementAt(0);
		}
	}

	/** "[name tag] ", or "" when both are empty. */
	String formatSender(ChatMessage message) {
		String id = (message.senderName + " " + message.senderTag).trim();
		return id.length() > 0 ? "[" + id + "] " : "";
	}

	boolean hasPendingMessages() {
		return contact.hasUnread();
	}

	/** Shows the contact's unread messages, which are then read. */
	private void showPending() {
		Vector entries = contact.getUnreadEntries();
		Vector shown = new Vector();
		synchronized (entries) {
			for (int i = 0; i < entries.size(); i++) {
				Vector messages = (Vector) ((Object[]) entries.elementAt(i))[1];
				for (int j = 0; j < messages.size(); j++) {
					shown.addElement(messages.elementAt(j));
				}
				messages.removeAllElements();
			}
		}
		for (int i = 0; i < shown.size(); i++) {
			appendMessage(buildMessage(values((XmlElement) shown.elementAt(i))));
		}
		synchronized (ScreenManager.getLock()) {
			RosterScreen.processContact(RosterScreen.getInstance(), contact);
		}
	}

	public boolean requestLayout() {
		if (contact != null && !draining && hasPendingMessages()
				&& RosterScreen.getInstance().getCurrentChat() == contact) {
			draining = true;
			try {
				showPending();
			} finally {
				draining = false;
			}
		}
		return super.requestLayout();
	}

	boolean isFromPeer(XmlElement packet) {
		String from = packet.getAttribute("from");
		return from != null && Contact.bareJid(from).equals(peerJid);
	}

	boolean isOnline() {
		return checkJid(contact.jid);
	}

	/** True when the roster holds an available contact for the jid. */
	boolean checkJid(String jid) {
		Contact c = XmppClient.getInstance().getRoster().find(jid);
		return c != null && c.isAvailable();
	}

	void showContactMenu() {
		statusIndicator.show(ContactItem.iconFor(contact, null, contact.getPresenceIndex()));
	}

	protected void openProfile() {
		ScreenManager.post(new ProfileCommand(this, contact).action);
	}

	public void onShow() {
		RosterScreen.getInstance().shownChat = this;
		showContactMenu();
		super.onShow();
		requestLayout();
	}

	public void onHide() {
		RosterScreen roster = RosterScreen.getInstance();
		if (roster.shownChat == this) {
			roster.shownChat = null;
		}
		super.onHide();
	}

	protected void handleItemEvent(GraphicsContext g, int key, int type) {
		handleKey(key);
	}

	protected void handleKeyReleased(GraphicsContext g, int key) {
		requestLayout();
	}

	public void onMenuItemSelected(Screen menu, MenuItem item) {
		if (item == sendCommand) {
			String text = inputField.getText();
			if (text != null && text.length() > 0) {
				GroupMessage message = new GroupMessage(peerJid, "chat");
				message.setBody(text);
				XmppClient.getInstance().sendStanza(message);
				appendMessage(buildMessage(values(message)));
				inputField.setText("");
				requestLayout();
			}
		} else if (item == composeCommand) {
			ScreenManager.getInstance().show(new MessageComposer(contact, null), this);
		} else if (item == profileCommand) {
			openProfile();
		} else if (item == closeCommand) {
			close();
		}
	}

	/** FIRE on a room invitation (the link of ChatScreen.sendInvite, which names the room) enters that room. */
	public void onItemAction(MenuItem item) {
		String link = item instanceof TextItem ? ((TextItem) item).text : "";
		String head = XmppClient.serverUrl + "?r=" + UrlEncoder.encode("{\"room\":\"");
		if (link.indexOf(head) < 0) {
			return;
		}
		// the link's JSON is ASCII (JsonObject), URL-encoded (UrlEncoder); the room's name is its first string
		StringBuffer json = new StringBuffer();
		for (int i = link.indexOf(head) + head.length(); i < link.length(); i += link.charAt(i) == '%' ? 3 : 1) {
			json.append(link.charAt(i) == '%' ? (char) Integer.parseInt(link.substring(i + 1, i + 3), 16) : link.charAt(i));
		}
		StringBuffer room = new StringBuffer();
		for (int i = 0; json.charAt(i) != '"'; i++) {
			char c = json.charAt(i);
			if (c == '\\' && (c = json.charAt(++i)) == 'u') {
				c = (char) Integer.parseInt(json.toString().substring(i + 1, i + 5), 16);
				i += 4;
			}
			room.append(c);
		}
		RosterScreen.getInstance().selectJid(Base64Util.encode(room.toString()) + "@conference." + AppConfig.SERVER_PREFIX.substring(1));
	}

	/** Leaves the chat: its lines stay in the store. */
	void close() {
		if (subscription != null) {
			subscription.cancel();
			subscription = null;
		}
		RosterScreen.chatScreens.remove(contact.jid);
		ChatStore store = ChatStore.getInstance();
		store.closeChat(contact, 0);
		store.save();
		ScreenManager.getInstance().removeScreen(this);
	}
}
