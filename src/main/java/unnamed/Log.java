package unnamed;

/**
 * Debug output of the wallet; prints each line only while enabled.
 */
public final class Log {

    /**
     * This is on by default. setEnabled(false) silences both debug and log.
     */
    private static boolean enabled = true;

    public static void setEnabled(final boolean on) {
        enabled = on;
    }

    public static void debug(final String s) {
        log(s);
    }

    public static void log(final String s) {
        if (enabled) {
            System.out.println(s);
        }
    }
}
