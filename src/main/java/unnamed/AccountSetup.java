package unnamed;

/** The running login attempt: its start time and its last result ({"time", s} or {"type", error}). */
public final class AccountSetup {
    private static long startTime;
    private static String[] result;

    public static void setStartTime(long time) {
        startTime = time;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static void setResult(String[] r) {
        result = r;
        if (r != null) {
            Settings.getInstance().log("login " + r[0] + " " + r[1]);
        }
    }
}
