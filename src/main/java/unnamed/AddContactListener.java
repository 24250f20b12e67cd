package unnamed;

/**
 * Responds to events in contact addition dialog.
 *
 */
final class AddContactListener extends MenuScreen {

    /** Continue button. */
    private final TextItem confirmButton;

    /** Source chat screen. */
    private final ChatScreen owner;

    /**
     * Creates a new listener for the occupant selection dialog.
     *
     * @param chatScreen Owning chat screen
     * @param command    Continue command
     */
    AddContactListener(ChatScreen chatScreen, TextItem command) {
        // Handles the occupant list opened from ChatScreen.
        this.owner = chatScreen;
        this.confirmButton = command;
    }

    public final void onMenuItemSelected(Screen menu, MenuItem command) {
        if (command == confirmButton) {
            ScreenManager.getInstance().returnTo(this.owner.addContactForm);
        }
    }

    /**
     * Opens a chat with the selected occupant and returns to chat screen.
     *
     * @param item Selected item
     */
    public final void onItemAction(MenuItem item) {
        // Only rows tagged with a stanza open a chat. Any other item just returns to the chat.
        if (item != null && item.tag != null && item.tag instanceof PageRef) {
            XmlElement payload = ((PageRef)item.tag).getChild(new String[] { null, null }, new String[] {
                "x", "item"
                });
            String jid = payload.getAttribute("jid");

            Contact contact = XmppClient.getInstance().getRoster().getContact(jid);
            // Selecting one's own JID does nothing and leaves the form open.
            if (jid.equals(XmppClient.getInstance().getContact().jid)) {
                return;
            }

            // With a mutual subscription the known contact is opened. An unknown contact or one
            // with subscription "none" gets a direct entry, for example "direct_bob_r@conf". Other
            // subscriptions open nothing.
            if (contact == null || !contact.subscription.equals("both")) {
                if (contact == null || contact.subscription.equals("none")) {
                    String localPart = Contact.localPart(jid);
                    String directJid = "direct_" + localPart + "_" + this.owner.contact.jid;

                    contact = XmppClient.getInstance().getRoster().getContact(directJid);
                    // The direct entry is registered once and reused on later selections.
                    if (contact == null) {
                        contact = new Contact(directJid, ((TextItem)item).text, "none", null, jid);
                      XmppClient.getInstance().getRoster().entries.put(contact.jid, contact);
                    }

                    ChatStore.getInstance().updateStatus(contact, null);
                }
            } else {
                ChatStore.getInstance().updateStatus(contact, null);
            }
        }
        ScreenManager.getInstance().returnTo(this.owner.addContactForm);
    }

}
