package unnamed;

/** Set when the status service has a newer roster: the next Roster.save drops the stored copy. */
public final class SyncFlags {
    public static boolean pending;
}
