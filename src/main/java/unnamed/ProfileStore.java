package unnamed;

/** Where the user's contact data is kept: its backend is the roster, saved to the record store. */
public final class ProfileStore {
    private static ProfileStore instance;
    public final Roster backend = XmppClient.getInstance().getRoster();

    public static synchronized ProfileStore getInstance() {
        if (instance == null) {
            instance = new ProfileStore();
        }
        return instance;
    }
}
