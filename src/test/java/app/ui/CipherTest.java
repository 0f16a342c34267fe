package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

import unnamed.TextCipher;

/**
 * The wallet's cipher, as RecordManager and the sharing code use it.
 */
public class CipherTest {

    /** The old storage format: the same cipher bytes as hexadecimal text. */
    static String hex(String base64) {
        StringBuilder b = new StringBuilder();
        for (byte x : Base64.getDecoder().decode(base64)) {
            // Each byte becomes two lowercase hex digits, as the old format stores them.
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    @Test
    public void roundTripWrongKeyAndOldFormat() {
        char[] key = "a key".toCharArray();
        String sealed = TextCipher.encrypt("wallet text", key);
        // The Base64 of the cipher bytes must not reveal the plain text.
        assertFalse(sealed.contains("wallet"));
        assertEquals("wallet text", TextCipher.decrypt(sealed, key));
        assertEquals("", TextCipher.decrypt(sealed, "another key".toCharArray()));
        // Input that is not cipher text gives "" rather than an exception.
        assertEquals("", TextCipher.decrypt("not cipher text", key));
        // The same bytes written as hex still decrypt, because decrypt picks the format with
        // isHexa.
        assertEquals("wallet text", TextCipher.decrypt(hex(sealed), key));
    }

    @Test
    public void keysAreHashedOnlyForNewFormatStores() {
        char[] hashed = TextCipher.hashKey("password".toCharArray());
        // hashKey is expected to give 40 lowercase hex characters.
        assertEquals("5baa61e4c9b93f3f0682250b6cf8331b7ee68fd8", new String(hashed));
        assertTrue(TextCipher.isEmpty(""));
        // "0a1b" is all hex digits, so it counts as the old format.
        assertTrue(TextCipher.isEmpty("0a1b"));
        // Base64 output holding non-hex characters counts as the new format.
        assertFalse(TextCipher.isEmpty(TextCipher.encrypt("x", hashed)));
    }
}
