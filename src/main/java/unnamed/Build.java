package unnamed;

/** Build constants. */
public final class Build {
    public static final String PRODUCT = "chat";
    public static final String VERSION = "1.0.0";
    /** The item the login form navigates from when it is first built (none). */
    public static MenuItem defaultItem;
}
