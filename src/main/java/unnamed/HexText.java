package unnamed;

/**
 * Tells hexadecimal text (the old storage format) apart.
 */
public final class HexText {

    public static boolean isHexa(final String s) {
        // An empty string is not counted as hex.
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.digit accepts both cases, so "0A1b" counts as hex.
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
