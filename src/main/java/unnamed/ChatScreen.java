/*
 * Runs one multi-user room chat on top of Session and receives message stanzas that carry a body
 * through its own subscription. Menu commands open forms and dialogs, and two forms get their
 * handling from AddContactListener and InviteSelectionListener. Both listeners read this screen's
 * fields directly. loadHistory fills inviteList and selectedStanzas in step, and
 * InviteSelectionListener maps each checked row to the stanza at the same index. A static table
 * shared by all instances records the occupants seen per room. handlePresence uses it to post a
 * join or leave headline and then saves the chat store. appendMessage renders each message, groups
 * consecutive ones from the same side and trims old items.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;


/**
 * Implementing PacketListener lets the constructor pass this screen to the binder as the
 * subscriber for the message filter.
 */
public final class ChatScreen extends Session implements PacketListener {

    /** Counter appended to generated names. */
    private static int nameCounter = 0;

    /** Form for selecting contacts to invite. */
    MenuScreen inviteForm;

    /** List of invitations. */
    CheckList inviteList;

    /** Form for reviewing contacts to add. */
    MenuScreen addContactForm;

    /** List of contacts to add. */
    private CheckList addContactList;

    /** Vector of currently selected stanzas in list. */
    private Vector selectedStanzas = new Vector();

    /** Command opening the name input dialog. */
    private TextItem roomNameButton = new TextItem(strings.get(908), 56);

    /** Command for leaving the room. */
    private TextItem leaveButton = new TextItem(strings.get(924), 56);

    /** Command for adding. */
    private TextItem addButton = new TextItem(strings.get(251), 56);

    /** Command for inviting. */
    private TextItem inviteButton = new TextItem(strings.get(259), 56);

    /** Command for listing the room occupants. */
    private TextItem occupantsButton = new TextItem(strings.get(909), 56);

    /**
     * Placeholder that onShow adds while no message has been appended. appendMessage removes it
     * before drawing the first message.
     */
    private TextItem loadingLabel = new TextItem("Loading history...");

    /** Stored chats loaded for the invite list. */
    private Vector historyEntries;

    /** Occupants seen per room JID. */
    private static Hashtable headlineSenders = new Hashtable();

    /**
     * Creates a new chat dialog for the specified contact, JID.
     *
     * @param contact Contact to be chatted with
     */
    public ChatScreen(Contact contact) {
        super(contact, contact.jid);
        // appendMessage trims from this index, so the item at index 0 is skipped by the trimming.
        this.firstMessageIndex = 1;
        setupCommands();
        // Offers the add command only when the room is not found in the roster. The addButton
        // branch removes it again after adding.
        if (XmppClient.getInstance().getRoster().findContact(contact.jid) == null) {
            activeMenu.insertItem(activeMenu.indexOf(insertBefore), addButton);
        }
        setTitle(strings.get(212) + " " + this.contact.getName());

        // Create "select people to add contact" action screen
        
        Screen addContactActiveMenu = new Screen("");
        // AddContactListener checks the selected command by identity, so this same instance must
        // be both in the menu and passed to the listener.
        TextItem continueCommand = new TextItem(strings.get(1));
        addContactActiveMenu.addItem(continueCommand);
        addContactForm = new AddContactListener(this, continueCommand);
        addContactForm.setActiveMenu(addContactActiveMenu);
        addContactForm.setTitle(strings.get(909));
        this.addContactList = new CheckList(false, true);
        addContactForm.addMenuItem(addContactList);


        // Create invite action screen

        Screen inviteActiveMenu = new Screen("");
        TextItem continueInvite = new TextItem(strings.get(1));
        inviteActiveMenu.addItem(continueInvite);
        TextItem sendInvites = new TextItem(strings.get(105));
        inviteActiveMenu.addItem(sendInvites);

        // Both commands are passed by reference, and the listener tells continue from send by
        // identity.
        inviteForm = new InviteSelectionListener(this, continueInvite, sendInvites);
        inviteForm.setActiveMenu(inviteActiveMenu);
        inviteForm.setTitle(strings.get(105));
        this.inviteList = new CheckList(false, true);
        inviteForm.addMenuItem(inviteList);

        invitationsItem.setLabel(strings.get(105));

        messageList.getItems().size();
        messageList.setFocusIndex(messageList.getItems().size() - 2);
        messageList.setAutoScroll(true);

        ((TextItem)headerMenu.getItemAt(0)).setText(strings.get(907) + ": " + ((RoomContact)this.contact).roomName);

        // Linking bodyFilter as the child makes the filter match only message stanzas that contain
        // a body element.
        TopicFilter messageFilter = new TopicFilter("message", null, null);
        TopicFilter bodyFilter = new TopicFilter("body", null, null);
        messageFilter.child = bodyFilter;

        // Cancels any subscription the Session constructor may have made before subscribing again,
        // so this screen ends up with a single subscription for the filter above.
        if (super.subscription != null) {
            super.subscription.cancel();
            super.subscription = null;
        }
        
        if (super.subscription == null) {
            super.subscription = XmppClient.getInstance().getBinder().subscribe(messageFilter, this, false);
        }
    }

    /**
     * Sets up the default buttons.
     */
    final void setupCommands() {
        // The base commands must exist first because both inserts go in front of insertBefore.
        // roomNameButton is inserted first, so it ends up above inviteButton.
        super.setupCommands();
        activeMenu.insertItem(activeMenu.indexOf(insertBefore), roomNameButton);
        activeMenu.insertItem(activeMenu.indexOf(insertBefore), inviteButton);
        // When ChatStore is disabled, the invitations, occupants and leave commands are never
        // added, so their branches in onMenuItemSelected cannot be reached from this menu.
        if (ChatStore.isEnabled()) {
            activeMenu.addItem(invitationsItem);
            activeMenu.addItem(occupantsButton);
            activeMenu.addItem(leaveButton);
        }
    }

    protected final void handleItemEvent(GraphicsContext g, int key, int type) {
        super.handleItemEvent(g, key, type);
    }

    /**
     * Loads the stored chats and lists the room invitations among them.
     */
    private void loadHistory() {
        // Both collections are cleared together so that the check item at index i still pairs with
        // the stanza at index i.
        inviteList.clear();
        selectedStanzas.removeAllElements();
        historyEntries = ChatStore.loadHistory();
        Enumeration entries = historyEntries.elements();
        while (entries.hasMoreElements()) {
            Contact entry = (Contact)entries.nextElement();
            // Room conversations are skipped, so invitations are collected only from other stored
            // chats.
            if (!(entry instanceof RoomContact)) {

                String rosterName = entry.getName();

                PageRef[] messages = entry.getPages();
                if (messages != null) {
                    // A chat whose single page is an invite is listed under the contact name
                    // alone. A chat with one page that is not an invite, or with an empty page
                    // array, adds nothing.
                    if (messages.length == 1 && ChatStore.isRoomInvite(messages[0])) {
                        CheckItem item = new CheckItem(rosterName);
                        item.setFocusable(true);
                        inviteList.addItem(item);
                        selectedStanzas.addElement(messages[0]);
                    } else if (messages.length >= 2) {
                        for (int j = 0; j < messages.length; j++) {
                            if (ChatStore.isRoomInvite(messages[j])) {
                                CheckItem invitationItem = new CheckItem(rosterName + " " + Contact.nickOf(messages[j].getAttribute("from")));
                                invitationItem.setFocusable(true);
                                inviteList.addItem(invitationItem);
                                selectedStanzas.addElement(messages[j]);
                            }
                        }
                    }
                }
            }
        }

    }

    public final boolean handleKey(int key) {
        if (subScreens.size() == 0 && !activeMenu.visible){
            int gameAction = ScreenManager.getInstance().getGameAction(key);
            switch (gameAction) {
                default:
                    break;
            }
        }
        return super.handleKey(key);
    }

    public final void onMenuItemSelected(Screen menu, MenuItem command) {
        if (command == occupantsButton) {
            // Cleared on every open so the list shows only the room's current pages.
            addContactList.clear();

            // Collect room occupants (nicks) 
            PageRef[] messages = contact.getPages();
            for (int i = 0; messages != null && i < messages.length; i++) {
                PageRef messageRef = messages[i];
                // The nick is taken from the stanza's from address and Base64-decoded before it is
                // shown.
                String nick = Base64Util.decode(Contact.nickOf(messageRef.getAttribute("from")));
                TextItem roomItem = new TextItem(nick);
                roomItem.setFocusable(true);
                // The page reference travels as the tag. AddContactListener.onItemAction reads the
                // x/item jid from it.
                roomItem.tag = messageRef;
                addContactList.addItem(roomItem);
                roomItem.setStyle(56);
            }
            ScreenManager.getInstance().show(this.addContactForm, this);
        } else if (command == inviteButton) {
            // Send invitation to room
            String roomJid = Contact.bareJid(contact.jid);
            Contact.forgetContact(contact.jid);
            InviteScreen invite = new InviteScreen(roomJid, ScreenFlags.SHOW_ROOM_NAME | ScreenFlags.SHOW_CONTACTS);
            invite.actionButton.setText(strings.get(259));
            invite.roomField.setText(Contact.localPart(roomJid));
            ScreenManager.getInstance().show(invite, this);
        } else if (command == addButton) {
            XmppClient.getInstance().getRoster().addContact((RoomContact)contact, true);
            // Removing the command after adding stops the same room from being added twice from
            // this screen.
            activeMenu.removeItem(addButton);
        } else if (command == sendCommand) {
            String group = inputField.getText();
            XmppClient client = XmppClient.getInstance();

            // The input text goes out as the subject of a groupchat message to the bare room JID,
            // not as a message body.
            GroupMessage stanza = new GroupMessage(Contact.bareJid(contact.jid), "groupchat");
            XmlElement subject = stanza.createChild(null, "subject");
            subject.setText(group);
            client.sendStanza(stanza);
            inputField.setText("");

            // Clear chat input and do not send message further
            return;
        } else if (command == roomNameButton){
            String title = strings.get(921);
            
            // Create and show dialog
            Screen dialog = UiHelper.createStyledText(title, 10, 20, width - 20, inputField);
            // Prefills a generated name from the account JID. For example, "a@b" with nameCounter
            // 0 gives "a_b0" and then "a_b1". The counter is static, so all chat screens share it.
            inputField.setText(XmppClient.getInstance().getContact().jid.replace('@', '_') + nameCounter);
            nameCounter++;
            
            // The dialog's button is sendCommand, so confirming reaches the subject-sending branch
            // above.
            dialog.addItem(UiHelper.createPaddedColumn(sendCommand, 100));
            dialog.setWrapping(true);
            dialog.setSelection(dialog.indexOf(inputField));
            // Adding the dialog as a sub-screen makes subScreens non-empty, which handleKey
            // checks.
            addSubScreen(dialog);
            return;
        } else if (command == invitationsItem) {
            // Show invitations dialog
            messageList.setPaused(false);
            messageList.setAutoScroll(true);

            // Refills inviteList and selectedStanzas right before the invite form is shown, so the
            // form indexes fresh data.
            loadHistory();            
            ScreenManager.getInstance().show(inviteForm, this);
            return;
        } else if (command == leaveButton) {
            // An unavailable presence sent to the room's full JID leaves the room.
            PageRef unavailable = new PageRef(contact.jid, "unavailable", null, null, 1);
            XmppClient client = XmppClient.getInstance();
            client.sendStanza(unavailable);

            // Update local contact status
            Contact localContact = client.getRoster().getContact(contact.jid);
            // A room that is not in the roster has no local contact to mark.
            if (localContact != null) {
                localContact.group = null;
                // Clears the group of the local roster entry and updates its status with 2 before
                // the screen closes.
                ChatStore.getInstance().updateStatus(localContact, 2);
            }
            close();
            // Forgetting the room's occupants means a later rejoin will announce each occupant
            // again.
            headlineSenders.remove(contact.jid);
        } else if (command == closeCommand) {
            // Returns after the superclass call so it is not made a second time at the end of the
            // method.
            super.onMenuItemSelected(menu, command);
            requestLayout();
            return;
        }
        super.onMenuItemSelected(menu, command);
    }

    final boolean hasPendingMessages() {
        // Each pending entry is an Object array whose second element is a Vector. The method
        // returns true as soon as one of those vectors is non-empty, and false for an empty
        // pending list.
        Vector pending = this.contact.getPendingEntries();
        Enumeration array = pending.elements();
        while (array.hasMoreElements()) {
            Object[] entry = (Object[])array.nextElement();
            if (((Vector)entry[1]).size() > 0) {
                return true;
            }
        }
        return false;
    }

    final boolean isFromPeer(XmlElement pid) {
        // An occupant address such as "room@host/nick" is reduced to its bare JID before
        // comparing, so any occupant of the room matches peerJid.
        return Contact.bareJid(pid.getAttribute("from")).equals(this.peerJid);
    }

    final boolean isOnline() {
        return super.checkJid(this.contact.jid);
    }

    final boolean checkJid(String jid) {
        return super.checkJid(jid);
    }

    final void showContactMenu() {
        Picture icon = ContactItem.iconFor(this.contact, this.peerJid, this.contact.getPresenceIndex());
        super.statusIndicator.show(icon);
    }

    /**
     * Handles profile screen appearance.
     */
    protected final void openProfile() {
        // The profile command is built here, and its action is handed to ScreenManager.post rather
        // than run in place.
        UiCommand command = new ProfileCommand(this, (RoomContact)contact);
        ScreenManager.post(command.action);
    }

    /**
     * Handles changes in participant presence.
     *
     * @param contact Room contact
     * @param presence  Occupant's presence
     * @param type  Presence status
     */
    static void handlePresence(RoomContact contact, XmlElement presence, String type) {
        String occupantJid = presence.getAttribute("from");
        boolean leaving = "unavailable".equals(type);
        // The headline is addressed to the room but carries the occupant's address as its from, so
        // it appears as coming from that occupant.
        GroupMessage notification = new GroupMessage(contact.jid, "headline");
        notification.setAttribute("from", occupantJid);

        String noticeText = null;

        // Track occupants joining and leaving the room
        boolean notify = false;
        
        // A presence with no type means available. The occupant is announced only the first time
        // it is seen for the room, so repeated presences from the same address stay silent.
        if (type == null) {
            notify = true;
            if (!headlineSenders.containsKey(contact.jid)) {
                headlineSenders.put(contact.jid, new Vector());
            }
            Vector users = (Vector)headlineSenders.get(contact.jid);
            if (users.contains(occupantJid)) {
                notify = false;
            } else {
                users.addElement(occupantJid);
            }
            noticeText = strings.get(913) + ' ';
        } else if (leaving) {
            // A departure always notifies, even if the occupant was never recorded. Any other type
            // changes nothing and sends no headline.
            notify = true;
            if (!headlineSenders.containsKey(contact.jid)) {
                headlineSenders.put(contact.jid, new Vector());
            }
            Vector users = (Vector)headlineSenders.get(contact.jid);
            users.removeElement(occupantJid);

            noticeText = strings.get(912) + ' ';
        }

        // Notify member change
        if (notify) {
            // The body is only the localised notice text plus a trailing space. The occupant's
            // name is not added here.
            notification.setBody(noticeText);
            // The headline keeps the occupant's full address as its sender and is kept under it.
            contact.sendTo(occupantJid, notification);
            
            ChatStore chatStore = ChatStore.getInstance();
            try {
                // Closing the chat, saving and refreshing the open screen run under the screen
                // manager's lock. Any exception silently ends the block, and the headline that was
                // already delivered stays.
                synchronized (ScreenManager.getLock()) {
                    chatStore.closeChat(contact, 0);
                    chatStore.save();
                    ChatScreen chatScreen = (ChatScreen)ChatStore.getOpenChats().get(contact.jid);
                    if (chatScreen != null) {
                        if (ScreenManager.getInstance().getCurrent() == chatScreen) {
                            chatScreen.isOnline();
                        }
                        chatScreen.requestLayout();
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Sends room invitation to contact.
     *
     * @param roomName Local part of the room JID
     * @param inviteeJid JID of the invitee
     */
    static void sendInvite(String roomName, String inviteeJid) {
        GroupMessage stanza = new GroupMessage(inviteeJid, null);
        Contact account = XmppClient.getInstance().getContact();
        String sender = account.getName();
        // Takes the text between the first character and the '@'. For example, "x123@host" gives
        // "123". A JID without '@' makes substring throw.
        String inviteeUid = inviteeJid.substring(1, inviteeJid.indexOf("@"));
        String ownJid = account.getBareJid();
        String ownUid = ownJid.substring(1, ownJid.indexOf("@"));

        JsonObject object = new JsonObject();
        try {
            // Room names are kept Base64-encoded, so the decoded name goes into the JSON payload.
            object.put("room", Base64Util.decode(roomName));
            object.put("uid1", inviteeUid);
            object.put("printableName", sender);
            object.put("uid2", ownUid);
            object.put("product", Build.PRODUCT);
        } catch (JsonException e){}
        // The body is a link: the server URL, then "?r=", then the URL-encoded JSON object. If a
        // put failed above, the JSON holds only the fields added before the failure.
        String url = XmppClient.serverUrl + "?r=" + UrlEncoder.encode(object.toString());
        stanza.setBody(url);

        // A muc#user x element with an invite child naming the invitee marks the message as a room
        // invitation.
        XmlElement xdata = new XmlElement(Namespace.MUC_USER, "x");
        stanza.addChild(xdata);

        XmlElement invite = new XmlElement("", "invite");
        invite.setAttribute("to", inviteeJid);
        xdata.addChild(invite);

        XmppClient.getInstance().sendStanza(stanza);
    }

    protected final void handleKeyReleased(GraphicsContext g, int key) {
        super.handleKeyReleased(g, key);
    }

    final ChatMessage buildMessage(String[] values) {
        // Reads a stored row: index 1 is the body, 2 the sender tag, 3 the type, 4 the sender
        // address whose nick is Base64-decoded, and 5 a local part.
        String from = Base64Util.decode(Contact.nickOf(values[4]));

        // A row whose local part equals the account's own is outgoing (1). Any other row is
        // incoming (0), and only incoming rows get a sender name.
        int direction = Contact.localPart(XmppClient.getInstance().jid).equals(values[5]) ? 1 : 0;
        // Concatenating with "" turns a missing body into the text "null" instead of failing.
        String body = "" + values[1];
        ChatMessage message = new ChatMessage(body, (byte)(direction));
        if (direction == 0) {
            message.senderName = from != null ? from : "";
        }
        message.senderTag = values[2];
        message.type = values[3];
        return message;
    }

    protected final void appendMessage(ChatMessage message) {
        // The first real message replaces the loading placeholder.
        messageList.removeItem(loadingLabel);
        String text = message.body;
        String line = formatSender(message) + text;
        // The formatted line is also appended to chatLog, not only shown in the list.
        appendToLog(chatLog, line, activeMenu);

        // Error and headline items get a separator unless nothing has been shown yet (-2). Setting
        // -1 afterwards makes the next message start a new group with a separator.
        if (message.type.equals("error")) {
            if (lastMessageType != -2) {
                GradientBar separator = new GradientBar();
                separator.startColor = 0xCCCCCC;
                separator.endColor = 0x0FF;
                messageList.addItem(separator);
            }
            TextItem bodyItem = new TextItem(line);
            bodyItem.setFocusable(true);
            bodyItem.setForeground(0xCC0000);
            bodyItem.tag = message;
            messageList.addItem(bodyItem);

            lastMessageType = -1;
        } else if (message.type.equals("headline")) {
            if (lastMessageType != -2) {
                GradientBar separator = new GradientBar();
                separator.startColor = 0xCCCCCC;
                separator.endColor = 0x0FF;
                messageList.addItem(separator);
            }
            TextItem bodyItem = new TextItem(line);
            bodyItem.setWrapWidth(true, width - 10);
            bodyItem.setFocusable(true);
            bodyItem.setForeground(0xCC00);
            bodyItem.tag = message;
            messageList.addItem(bodyItem);

            lastMessageType = -1;
        } else {
            if (message.direction == 0) {
                MessageItem bodyItem;
                // Consecutive incoming messages are grouped: only the first of a run gets a
                // separator, and later ones are added directly.
                if (lastMessageType == 0) {
                    bodyItem = new MessageItem(this, line);
                    bodyItem.setWrapWidth(true, width - 10);
                    bodyItem.setFocusable(true);
                    bodyItem.tag = message;
                    bodyItem.setBackground(UiHelper.adjustBrightness(Theme.backgroundColor, -10));
                } else {
                    if (lastMessageType != -2) {
                        GradientBar separator = new GradientBar();
                        separator.startColor = 0xCCCCCC;
                        separator.endColor = 0x0FF;
                        messageList.addItem(separator);
                    }

                    bodyItem = new MessageItem(this, line);
                    bodyItem.setWrapWidth(true, width - 10);
                    bodyItem.setFocusable(true);
                    bodyItem.tag = message;
                    bodyItem.setBackground(UiHelper.adjustBrightness(Theme.backgroundColor, -10));
                    if (!Settings.getInstance().timestamps) {
                        bodyItem.visibility = 8;
                    }
                }
                messageList.addItem(bodyItem);
                bodyItem.setFont(messageFont);
                lastMessageType = 0;
                // Only incoming messages dispatch MESSAGE_EVENT, with the room JID and the raw
                // text.
                Registry.dispatch(Session.MESSAGE_EVENT, new Object[] {
                        contact.jid, text
                        });
            } else {
                // Outgoing messages follow the same grouping rule, keyed on lastMessageType 1.
                if (lastMessageType == 1) {
                    MessageItem bodyItem = new MessageItem(this, line);
                    bodyItem.setWrapWidth(true, width - 10);
                    bodyItem.setFocusable(true);
                    bodyItem.setText(bodyItem.text);
                    bodyItem.tag = message;
                    bodyItem.setBackground(UiHelper.adjustBrightness(Theme.backgroundColor, -10));
                    messageList.addItem(bodyItem);
                    bodyItem.setFont(messageFont);
                } else {
                    if (lastMessageType != -2) {
                        GradientBar separator = new GradientBar();
                        separator.startColor = 0xCCCCCC;
                        separator.endColor = 0x0FF;
                        messageList.addItem(separator);
                    }
                    if (Settings.getInstance().timestamps) {
                        String senderLabel;
                        String nickname = ((RoomContact)contact).getNickname();
                        if (nickname == null || nickname.length() == 0) {
                            senderLabel = XmppClient.getInstance().pendingStatus;
                        } else {
                            senderLabel = Base64Util.decode(nickname);
                        }
                        new TextItem(senderLabel);
                    }
                    MessageItem bodyItem = new MessageItem(this, line);
                    bodyItem.setWrapWidth(true, width - 10);
                    bodyItem.setFocusable(true);
                    bodyItem.setText(bodyItem.text);
                    bodyItem.tag = message;
                    bodyItem.setBackground(UiHelper.adjustBrightness(Theme.backgroundColor, -10));
                    messageList.addItem(bodyItem);
                    bodyItem.setFont(messageFont);
                }
                lastMessageType = 1;
            }
        }
        // Trims two items per pass starting at firstMessageIndex. For example, with maxMessages 50
        // and 51 items, indexes 1 and 2 are removed, leaving 49.
        while (messageList.getItems().size() > maxMessages) {
            messageList.removeAt(firstMessageIndex);
            messageList.removeAt(firstMessageIndex);
        }
        // The flag is only ever set here, never cleared.
        if (ScreenManager.getInstance().hasPointerMotionEvents()) {
            pointerSupported = true;
        }
    }

    public final void onItemAction(MenuItem item) {
        super.onItemAction(item);
    }

    /**
     * Builds a bracketed prefix from whichever parts are non-empty. A name "nick" and tag "t1"
     * give "[nick t1] ", a name alone gives "[nick] ", and both empty give "".
     */
    final String formatSender(ChatMessage message) {
        String prefix = "";
        String id = "[";
        int nameLength = message.senderName.length();
        int nickLength = message.senderTag.length();
        
        if (nickLength > 0 || nameLength > 0) {
            if (nameLength > 0) {
                id += message.senderName;
            }
            if (nameLength > 0 && nickLength > 0) {
                id += " ";
            }
            if (nickLength > 0) {
                id += message.senderTag;
            }
            prefix = id + "] ";
        }

        return prefix;
    }

    public final void onShow() {
        // Added on the first show, until appendMessage removes it.
        if (lastMessageType == -2 && !messageList.containsItem(loadingLabel)) {
            messageList.addItem(loadingLabel);
        }
        super.onShow();
    }

    /**
     * Returns the live vector rather than a copy, so clearing it in InviteSelectionListener also
     * clears this screen's state.
     */
    static Vector getSelectedStanzas(ChatScreen screen) {
        return screen.selectedStanzas;
    }

    static void deliverHeadline(ChatScreen chat, String roomJid, String inviteeJid) {
        GroupMessage msg = new GroupMessage(roomJid, "headline");
        // The headline is sent under the room address with the user's own nick as resource, and
        // sendTo stores it under that address.
        String from = roomJid + "/" + ((RoomContact)chat.contact).getNickname();
        msg.setAttribute("from", from);
        Contact invitee = XmppClient.getInstance().getRoster().getContact(inviteeJid);
        msg.setBody(strings.get(258) + " " + invitee.getName());
        chat.contact.sendTo(from, msg);
    }

    /**
     * Returns the live field, which is null until loadHistory has run.
     */
    static Vector getHistoryEntries(ChatScreen screen) {
        return screen.historyEntries;
    }
}
