package unnamed;

/**
 * Flags of InviteScreen: which parts the screen shows.
 */
final class ScreenFlags {
	/** Show the editable room name. */
	static final int SHOW_ROOM_NAME = 1;
	/** List the available contacts to pick. */
	static final int SHOW_CONTACTS = 2;
}
