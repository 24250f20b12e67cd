package unnamed;

/**
 * Debug trace: prints the calling line only when the system property "debuglog" is set.
 */
public final class DebugLog {
    private static final boolean enabled = System.getProperty("debuglog") != null;

    public static void trace() {
        if (enabled) {
            print();
        }
    }

    public static void log() {
        if (enabled) {
            print();
        }
    }

    private static void print() {
        StackTraceElement[] st = new Throwable().getStackTrace();
        System.out.println("[debug] " + (st.length > 2 ? st[2].toString() : ""));
    }
}
