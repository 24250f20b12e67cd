package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Responds to events in the dialog for inviting contacts to the room.
 *
 */
final class InviteSelectionListener extends MenuScreen {

    /** Continue button. */
    private final TextItem continueButton;

    /** Send button. */
    private final TextItem sendButton;

    /** Source chat screen. */
    private final ChatScreen owner;

    /**
     * Creates a new listener for the invite selection dialog.
     *
     * @param chatScreen     Owning chat screen
     * @param continueButton Command closing the dialog
     * @param sendButton     Command sending the invitations
     */
    InviteSelectionListener(ChatScreen chatScreen, TextItem continueButton, TextItem sendButton) {
        // Handles the invite list filled by ChatScreen.loadHistory.
        this.owner = chatScreen;
        this.continueButton = continueButton;
        this.sendButton = sendButton;
    }

    public final boolean handleKey(int key) {
        boolean result = super.handleKey(key);
        // Relayout after every key so check marks redraw.
        requestLayout();
        return result;
    }

    public final void onMenuItemSelected(Screen menu, MenuItem command) {
        if (command == continueButton) {
            ScreenManager.getInstance().returnTo(this.owner.inviteForm);
        } else if (command == sendButton) {

            // Send invitations for selected peers
            Enumeration items = owner.inviteList.getItems().elements();
            Vector selected = new Vector();
            // i counts every row, so an index matches the stanza added alongside that row.
            for (int i = 0; items.hasMoreElements(); i++) {
                MenuItem item = (MenuItem)items.nextElement();
                if (!(item instanceof CheckItem))
                    continue;
                CheckItem checkItem = (CheckItem)item;
                if (checkItem.checked) {
                    selected.addElement(new Integer(i));
                }
            }

            Integer[] selection = new Integer[selected.size()];
            selected.copyInto(selection);

            // Send invitations for listed stanzas
            for (int j = 0; j < selection.length; j++) {
                PageRef stanza = (PageRef)ChatScreen.getSelectedStanzas(owner).elementAt(selection[j].intValue());
                // The invite is sent back to the sender of the stored invitation.
                String invitee = stanza.getAttribute("from");

                String roomName = Contact.localPart(owner.contact.jid);
                // Passes the room local part; sendInvite Base64-decodes it.
                ChatScreen.sendInvite(roomName, invitee);
                // Each invitation is also announced locally as a headline in the room.
                ChatScreen.deliverHeadline(owner, owner.contact.jid, invitee);
            }

            // After sending, the rows, stanzas and loaded history are all discarded. The next open
            // rebuilds them.
            owner.inviteList.clear();
            ChatScreen.getSelectedStanzas(owner).removeAllElements();
            if (ChatScreen.getHistoryEntries(owner) != null) {
                ChatScreen.getHistoryEntries(owner).removeAllElements();
            }
            
            // Save the chat store
            ChatStore chatStore = ChatStore.getInstance();
            // Closes the room chat in the store and saves it.
            chatStore.closeChat(owner.contact, 0);
            chatStore.save();

            requestLayout();
            ScreenManager.getInstance().returnTo(this.owner.inviteForm);
        }
    }

}
