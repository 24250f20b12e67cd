package unnamed;

/**
 * Row of a chat room: its status text follows the room's last incoming message.
 */
final class RoomContactItem extends ContactItem {

	final SubscriptionHandle messageHandle;

	RoomContactItem(Contact contact) {
		super(contact);
		messageHandle = Registry.register(new TopicFilter(Session.MESSAGE_EVENT, null, null), this);
	}
}
