package unnamed;

import java.util.Vector;

/**
 * String helpers for the record texts.
 */
public final class Splitter {

    /**
     * Breaks a text on "<br>"; an empty text gives one empty piece.
     */
    public static String[] split(final String s) {
        return split(s, "<br>");
    }

    /**
     * sep must be non-empty, because each match moves the search on by its length.
     */
    public static String[] split(final String s, final String sep) {
        final Vector parts = new Vector();
        int from = 0;
        int at;
        // Each separator ends a piece, so "a<br><br>b" gives "a", "", "b", and a trailing
        // separator adds a last empty piece.
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static byte[] toBytes(final String s) {
        // Both conversions use the platform's default charset.
        return s.getBytes();
    }

    public static String bytesToString(final byte[] b) {
        return new String(b);
    }
}
