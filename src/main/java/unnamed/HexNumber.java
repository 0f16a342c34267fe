package unnamed;

/**
 * Number encoding of the backup format.
 */
public final class HexNumber {

    /**
     * Eight zero-padded lowercase hexadecimal digits.
     */
    public static String encodeInt(final int n) {
        final String hex = Integer.toHexString(n);
        // Short values are padded to eight digits, e.g. 10 gives "0000000a". A negative n already
        // has eight digits, e.g. -1 gives "ffffffff".
        return "00000000".substring(hex.length()) + hex;
    }
}
