/*
 * Roster row for one contact, with the avatar on the left and, on the right, the address over a
 * status line made of an optional unread icon, the presence icon and the status text. Avatars load
 * lazily: the first paint calls scheduleLoad, which queues the row in the shared pendingLoads
 * vector and schedules a PendingLoadTask. processPendingLoads drains that queue and calls
 * refreshAvatarIcon, whose loadAvatar reads the vCard photo cache or requests the vCard with an
 * AvatarLoadCallback. unloadAvatar puts the default avatar back when free memory is low. The
 * static initializer loads the shared icons and picks avatarSize from the screen size.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Roster xmpp item implementation.
 *
 */
public class ContactItem extends ItemGroup implements Refreshable, EventListener, PacketListener {
	
	static Strings strings = Strings.getInstance();
	
	private ItemGroup contentPane = null;	

	private ItemLayout opPane;
	
	/** Avatar view. */
	public TextItem avatarView = new TextItem("");
		
	public static TextItem firstLabel;
	public static TextItem secondLabel;
	public static TextItem thirdLabel;
	public static TextItem fourthLabel;
	public static TextItem fifthLabel;
	public static TextItem sixthLabel;
	public static TextItem seventhLabel;
	
	/** Contact address title. */
	private TextItem addressLabel = new TextItem("");
	
	/** Presence icon view. */
	private TextItem statusIconView = new TextItem("");
	/** Status text label. */
	private TextItem statusTextView = new TextItem("");
	
	/** 'Unread' icon. */
	public  static  Picture messageIcon;
	/** Presence icons. */
	private static Picture presenceIcons[];
	/**
	 * Parallel to presenceIcons; iconFor picks from it when the presence state is 1.
	 */
	private static Picture presenceIconsPhone[];

	/** Avatar icon. */
	private static Picture defaultAvatar;
	
	public static int rowWidth;
	public static int rowHeight;
	public static int rowSpacing;
	
	/** Entries of item, linked item and caption. */
	private static Vector linkedItems;
	
	/** Avatar dimensions. */
	public static  int avatarSize = 40;
	
	/**
	 * Read by AvatarLoadCallback and AvatarFetchTask through owner.contact to find the photoHash
	 * and jid.
	 */
	public Contact contact;
	
	/** Item loaded state. */
	private boolean loaded = false;
	
	private TextItem messageIconView;
	
	/**
	 * Get presence icon for contact.
	 * @param contact
	 * @return presence label
	 */
	public static Picture iconFor(Contact contact, String resource, int presenceIndex) {
		PageRef pref = null;
		if (contact != null) {
			// Room contacts ignore presenceIndex: icon 6 when a presence exists, icon 7 otherwise.
			if (contact instanceof RoomContact) {
				pref = contact.getPresence(null);
				if (pref != null) {
					return presenceIcons[6];
				} else {
					return presenceIcons[7];
				}
			} else if (resource != null) {
				pref = contact.getPresence(resource);
			} else {
				pref = contact.getPresence(null);
			}
		}
		// Gives null when the index is out of range or the state is neither 0 nor 1. For example,
		// index 5 with state 1 gives presenceIconsPhone[5], and index 5 with no presence gives
		// presenceIcons[5].
		if (presenceIndex >= 0 && presenceIndex < presenceIcons.length) {
			if (pref == null || pref.state == 0) {
				return presenceIcons[presenceIndex];
			} else if (pref.state == 1) {
				return presenceIconsPhone[presenceIndex];
			}
		}
		return null;
	}

	static {
		
		UiHelper.adjustBrightness(Theme.backgroundColor, -20);
		linkedItems = new Vector();
		Picture defaultIcon = Screen.defaultIcon;
		// Assigned here although declared further down; it serves as the unfocused background and
		// as the focused fill in paintContent.
		highlightColor = 0x627aad;
		// Read by loadAvatar to reach the vCard manager.
		client = XmppClient.getInstance();
		UiHelper.adjustBrightness(Theme.accentColor, 20);
		
		firstLabel = new TextItem(strings.get(736));
		secondLabel = new TextItem(strings.get(700));
		thirdLabel = new TextItem(strings.get(701));
		fourthLabel = new TextItem(strings.get(920));
		fifthLabel = new TextItem(strings.get(754));
		sixthLabel = new TextItem(strings.get(916));
		seventhLabel = new TextItem(strings.get(250));
		new TextItem(new StringBuffer().append(strings.get(759)).append(":").toString());
	 	
		// Both arrays take the length of PRESENCE_SUFFIXES, so the writes to slots 6 and 7 below
		// need it to have at least eight entries.
		String[] suffixes = Contact.PRESENCE_SUFFIXES;
		presenceIcons = new Picture[suffixes.length];
		presenceIconsPhone = new Picture[suffixes.length];
		
		// Slots 0 and 1 share suffix 1 and slots 3 and 4 share suffix 3; slots 6 and 7 get no
		// phone variant.
		presenceIcons[0] = ScreenManager.loadImage("/presence_" + suffixes[1] + ".png");
		presenceIconsPhone[0] = ScreenManager.loadImage("/presence_" + suffixes[1] + "_phone.png");

		presenceIcons[1] = ScreenManager.loadImage("/presence_" + suffixes[1] + ".png");
		presenceIconsPhone[1] = ScreenManager.loadImage("/presence_" + suffixes[1] + "_phone.png");
		
		presenceIcons[2] = ScreenManager.loadImage("/presence_" + suffixes[2] + ".png");
		presenceIconsPhone[2] = ScreenManager.loadImage("/presence_" + suffixes[2] + "_phone.png");

		presenceIcons[3] = ScreenManager.loadImage("/presence_" + suffixes[3] + ".png");
		presenceIconsPhone[3] = ScreenManager.loadImage("/presence_" + suffixes[3] + "_phone.png");

		presenceIcons[4] = ScreenManager.loadImage("/presence_" + suffixes[3] + ".png");
		presenceIconsPhone[4] = ScreenManager.loadImage("/presence_" + suffixes[3] + "_phone.png");
		
		presenceIcons[5] = ScreenManager.loadImage("/presence_" + suffixes[5] + ".png");
		presenceIconsPhone[5] = ScreenManager.loadImage("/presence_" + suffixes[5] + "_phone.png");

		presenceIcons[6] = ScreenManager.loadImage("/muc.png");
		presenceIcons[7] = ScreenManager.loadImage("/muc-offline.png");
		
		// options popup menu arrow icon
		ScreenManager.loadImage("/menuarrow.png");
		
		defaultAvatar = ScreenManager.loadImage("/user.png");
		// The longer side decides the size: below 200 gives 25 and turns on phoneLayout, otherwise
		// 40 stays. For example, 176x208 gives 40, and 128x160 gives 25.
		if(ScreenManager.getCurrent().getWidth() > ScreenManager.getCurrent().getHeight()) {
			if (ScreenManager.getCurrent().getWidth() < 300) {
				avatarSize = 40;
			}
			if (ScreenManager.getCurrent().getWidth() < 200) {
				avatarSize = 25;
				ScreenManager.phoneLayout = true;
			}
		}
		else {
			if (ScreenManager.getCurrent().getHeight() < 300) {
				avatarSize = 40;
			}
			if (ScreenManager.getCurrent().getHeight() < 200) {
				avatarSize = 25;
				ScreenManager.phoneLayout = true;
			}
		}
		
		// Must follow the size choice above so the default avatar matches the picked avatarSize.
		defaultAvatar = defaultAvatar.scale(avatarSize, avatarSize);
		messageIcon = ScreenManager.loadImage("/message.png");
		
		// Created last; any scheduleLoad call needs the static initializer to have run.
		pendingLoads = new Vector();

	}
	
	/**
	 * Initializes list item.
	 * @param contact item, used for UI referencing
	 */
	public ContactItem(Contact contact) { 
		// Two columns: the avatar and the text pane.
		super(2);
		
		this.contact = contact;
		avatarView = new TextItem(defaultAvatar, (byte) 0);
		avatarView.setVisible(false);
		avatarView.spacing = 20;
		statusIconView = new TextItem(statusIcon());
		statusIconView.setVisible(false);
		statusIconView.spacing = 4;
		// status text view
		statusTextView.font = Font.getFont(64, 0, 8);
		statusTextView.setColor(0xaaaaaa);
		statusTextView.setVisible(false);
			
		contentPane = new ItemGroup(2);
		contentPane.addItem(statusIconView, 0, 16, 0);
		contentPane.addItem(statusTextView, 1, 100, 1);
		contentPane.setVisible(false);
		contentPane.focusable = false;
		
		if (ScreenManager.phoneLayout) {
			opPane = new ItemLayout(2, 28);
		} else {
			opPane = new ItemLayout(2, 42);
		}
		opPane.addItem(addressLabel, 0, 100, 1);
		opPane.addItem(contentPane, 1, 100, 1);
		opPane.focusable = false;
		opPane.setVisible(false);
		
		Settings settings = Settings.getInstance();
		int avatarWidth = 0;
		// With avatars turned off the avatar column gets width 0; otherwise 30 on phone layout and
		// 48 otherwise.
		if (settings.avatarsEnabled) {
			if (ScreenManager.phoneLayout) {
				avatarWidth = 30;
			} else {
				avatarWidth = 48;
			}
		}
		
		addItem(avatarView, 0, avatarWidth, 0);
		addItem(opPane, 1, 100, 1);
		addressLabel.setVisible(false);
		
		setVisible(true);
		focusable = false;

		screen = RosterScreen.getInstance();
		unfocusedBackground = highlightColor;

		// loaded is still false here, so this fills the address and status but keeps the default
		// avatar.
		refresh();
		
	}
	
	public final int getPreferredHeight(GraphicsContext painter) {
		int measureHeight = super.getPreferredHeight(painter);
		return(measureHeight);
	}
	
	/** Cached highlight color. */
	private static int highlightColor;
	
	/**
	 * The original background is saved and set back after painting, so the focus highlight lasts
	 * only for this paint.
	 */
	protected final void paintContent(GraphicsContext painter, int w, int h) {
		
		int bg = background;
		
		if (isFocused()) {
			setBackground(highlightColor);
		}
		
		super.paintContent(painter, w, h);
		
		boolean scheduled = false;
		
		// Only rows that get painted queue an avatar load, so rows never shown cost no vCard
		// request.
		if (!loaded) {
			scheduled = true;
			scheduleLoad();
		}
		
		// bottom dash
		painter.setColor(0xcccccc);
		painter.drawLine(0, h - 1, w, h - 1);
		
		setBackground(bg);

		if(scheduled){
			this.setFocusable(true);
			this.isReady();
		}

	}

	/**
	 * Returns true when the avatar, status icon or address changed, or when there are unread
	 * messages. The status line group is rebuilt on every call.
	 */
	public final boolean refresh() {
		boolean changed = false;
		
		changed |= refreshAvatarIcon();
		
		Picture tempStatusIcon = null;
		// Falls back to slot 5: with a null contact pref stays null, so iconFor gives
		// presenceIcons[5].
		if ((tempStatusIcon = statusIcon()) == null) {
			tempStatusIcon = ContactItem.iconFor(null, null, 5);		
		}
		if (statusIconView.image != tempStatusIcon) {
			changed = true;
			statusIconView.setImage(tempStatusIcon);
		}
	
		String tempAddressString = "";
		tempAddressString = contact.getAddress();
		
		// The label starts as "", so the first non-empty address always counts as a change.
		if (!addressLabel.text.equals(tempAddressString)) {
			changed = true;
			addressLabel.setText(tempAddressString);
			Font addressFont = Font.getFont(64, 0, 8);
			addressLabel.font = addressFont;
		}
		
		// Unread messages always count as a change, so a row with unread messages reports a change
		// on each refresh.
		Vector items = new Vector(5);
		if (contact.hasUnread()) {
			changed = true;
			if (messageIconView == null) {
				messageIconView = new TextItem(ContactItem.messageIcon);
			}
			items.addElement(messageIconView);
		}
		items.addElement(statusIconView);
		items.addElement(statusTextView);
		
		contentPane = new ItemGroup(items.size());
		// Every item but the last gets a fixed 16-wide column and the last takes the remaining
		// width; with unread messages that is the message icon, the presence icon, then the text.
		for (int i=0; i<items.size() - 1; ++i) {
			contentPane.addItem((MenuItem) items.elementAt(i), i, 16, 0);
		}
		contentPane.addItem((MenuItem) items.elementAt(items.size() - 1), items.size() - 1, 100, 1);
		contentPane.focusable = false;
		contentPane.setVisible(false);
		opPane.addItem(contentPane, 1, 100, 1);
		
		setFocusable(changed);
		
		return changed;
	}
	
	/**
	 * Retrieves status icon.
	 * @return icon
	 */
	protected Picture statusIcon() {
		return iconFor(contact, null, contact.getPresenceIndex());		
	}
		
	/**
	 * Checks and updates icon, if needed.
	 * @return changed state
	 */
	public final boolean refreshAvatarIcon() {
		boolean changed = false;
		Picture image;
		// Before scheduleLoad has set loaded, this does nothing and returns false; afterwards
		// loadAvatar may fire a vCard request as a side effect.
		if (loaded && !(image = loadAvatar()).equals(avatarView.image)) {
			changed = true;
			avatarView.setImage(image);
		}
		
		setFocusable(changed);
		
		return changed;
	}
	
	
	/**
	 * Enqueue and open chat for unread message.
	 */
	public final void openChat() {
		RosterScreen app = RosterScreen.getInstance();
		Contact c = contact;
		// Rows other than the current chat are handed to chatTracker before selecting.
		if (app.getCurrentChat() != c) {
			app.chatTracker.track(this);
		}
		if (c != null) {
			if (c.hasUnread()) {
				// Entries are pairs of a jid and a Vector of messages; the first jid with a
				// non-empty Vector is selected and the method returns.
				for (Enumeration e = c.getUnreadEntries().elements(); e.hasMoreElements(); ) {
					Object[] entry = (Object[]) e.nextElement();
					String jid = (String)entry[0];
					if (((Vector)entry[1]).size() > 0) {
						app.selectJid(jid);
						return;
					}
				}
			}
			if (c instanceof RoomContact && c.getNickname() != null) {
				c.getNickname();
			}
			XmlElement presence = c.getPresence(null);
			// Without unread messages, the from address of the contact's presence is preferred
			// over the bare jid.
			app.selectJid(presence != null? presence.getAttribute("from") : c.jid);
		}
	}
	
	/**
	 * Finds the item linked to the given one and passes its caption to the screen.
	 * @return linked item or null
	 */
	public static MenuItem findLinkedItem(MenuItem item, Screen screen) {
		// Entries are triples of key item, linked item and caption, matched by identity; the first
		// match wins.
		Enumeration e = linkedItems.elements();
		while (e.hasMoreElements()) {
			Object[] entry = (Object[]) e.nextElement();
			MenuItem key = (MenuItem) entry[0];
			MenuItem linked = (MenuItem) entry[1];
			String caption = (String) entry[2];
			if (key == item) {
				screen.caption = caption;
				return linked;
			}
		}
		return null;
	}
	
	private static XmppClient client;

	/** The photo hash whose vCard this row last asked for. */
	private String requestedHash;
	
	/**
	 * Load avatar icon.
	 * @return avatar icon
	 */
	protected Picture loadAvatar() {
		// Without a photoHash the default avatar is returned. On a cache miss the vCard is
		// requested, once per hash, and the default is returned for now: a vCard and picture that
		// bring no photo are not asked for again. Out of memory while decoding raises a notice and
		// keeps the default.
		Picture image = defaultAvatar;
		if (contact.photoHash != null) {
			VCardManager manager = client.getVCardManager();
			Object[] cached = manager.getCachedPhoto(contact.photoHash);
			if (cached != null) {
				// The second slot of a cache entry holds the encoded picture bytes.
				byte[] data = (byte[]) cached[1];
				try {
					image = Picture.decode(data, data.length);
				} catch (OutOfMemoryError e) {
					String v = strings.get(923);
					client.notifyListener(1, 35, 35, v);	
				}
			} else if (!contact.photoHash.equals(requestedHash)) {
				requestedHash = contact.photoHash;
				manager.requestVCard(contact.jid).onComplete(new AvatarLoadCallback(this, manager));
			}
		}
		return image;
	}
	
	public final void onEvent(String messageType, Object eventObject) {
		if (messageType.equals(Session.MESSAGE_EVENT)) {
			// The event object is a pair of jid and status text; other jids and event types are
			// ignored.
			String jid = (String) ((Object[]) eventObject)[0];
			if (jid.compareTo(contact.jid) == 0) {
				String value = (String) ((Object[]) eventObject)[1];
				this.setFocusable(true);
				statusTextView.setText(value);
			}
		}
	}


	/**
	 * A message that IncomingMessageHandler forwards (kept by the roster) updates the unread icon.
	 */
	public final void handlePacket(XmlElement packet) {
		// Any forwarded packet triggers a full refresh, which rebuilds the status line including
		// the unread icon.
		refresh();
	}

	/**
	 * Checks whether avatar icon is loaded.
	 * @return load state
	 */
	public final boolean isLoaded() {
		return loaded;
	}
	
	/** Items pending avatar load/unload. */
	private static Vector pendingLoads;
	
	/**
	 * Schedule avatar loading.
	 */
	public final void scheduleLoad() {
		if (!loaded) {
			// Set before the setting check, so with avatars disabled later paints do not call this
			// again.
			loaded = true;
			if (Settings.getInstance().avatarsEnabled) {
				// The contains check keeps a row queued once; each row newly queued schedules its
				// own PendingLoadTask 10 ms later.
				if (!pendingLoads.contains(this)) {
					pendingLoads.addElement(this);
					Base64Util.timer.schedule(new PendingLoadTask(), 10);
				}
			}
		}
	}
	
	/**
	 * Release avatar icon.
	 */
	public final void unloadAvatar() {
		if (loaded) {
			// Unloading happens only when free memory is at most 500000 bytes.
			if (Runtime.getRuntime().freeMemory() > 500000) {
				return; // keep the avatar while enough memory is free
			}
			new StringBuffer().append("unloading: ").append(addressLabel.text).toString();
			DebugLog.log();
	
			// Clearing loaded lets the next paint queue the row again.
			loaded = false;
			avatarView.setImage(defaultAvatar);
			pendingLoads.removeElement(this);
			Base64Util.timer.schedule(new AvatarUnloadTask(), 10);
		}
	}
	
	
	/**
	 * Process pending load/unload tasks
	 */
	static void processPendingLoads() {
		
		ContactItem[] items;

		int count = 0;
		synchronized (ScreenManager.getLock()) { 
			// The queue is copied and emptied under the screen lock, so rows queued during the
			// refresh below wait for the next task. When several tasks are pending, later ones
			// find it empty and do nothing.
			items = new ContactItem[pendingLoads.size()];
			pendingLoads.copyInto(items);
			count = pendingLoads.size();
			pendingLoads.removeAllElements();
		}
		
		if (count > 0) { 
			for (int i = 0; i < items.length; ++i) {
				ContactItem item = items[i];
				// Refreshing runs outside the lock, since a cache miss here starts a vCard
				// request.
				item.refreshAvatarIcon();
			}

			synchronized (ScreenManager.getLock()) {
				ScreenManager.getCurrent().getRenderer().flush();
			}

		}
		
	}
}
