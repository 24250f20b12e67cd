/*
 * Packet listener that routes an incoming packet to the roster item of its sender. It finds the
 * contact from the packet's from attribute and lets the roster screen process that contact under
 * the screen lock. It then forwards the packet to the contact's item in the group backing the
 * screen's list. Packets from senders missing from the roster are dropped, as are contacts with no
 * item in that group.
 */
package unnamed;

final class IncomingMessageHandler implements PacketListener {
    private final RosterScreen screen;

    IncomingMessageHandler(RosterScreen screen) {
        this.screen = screen;
    }

    public final void handlePacket(XmlElement packet) {
        String fullJid = packet.getAttribute("from");
        Contact contact = RosterScreen.getClient(this.screen).getRoster().find(fullJid);
        if (contact != null) {
            try {
                synchronized (ScreenManager.getLock()) {
                    RosterScreen.processContact(this.screen, contact);
                }
            } catch (Exception ignored) {
            }
            RosterGroup currentGroup = GroupIndex.groupOf(this.screen.list);
            ContactItem contactItem = null;
            if (currentGroup != null) {
                contactItem = currentGroup.getItem(contact);
            }
            if (contactItem != null) {
                contactItem.handlePacket(packet);
            }
        }
    }
}
