package unnamed;

/**
 * Row of a contact that has a stored presence; keeps the type of its query child.
 */
final class PresenceContactItem extends ContactItem {

	/** Type attribute of the stored presence's query child. */
	final String presenceType;

	PresenceContactItem(Contact contact, String presenceType) {
		super(contact);
		this.presenceType = presenceType;
	}
}
