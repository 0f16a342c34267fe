package unnamed;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wallet's cipher: AES-GCM under the SHA-256 of the key's characters, a random nonce ahead of
 * the cipher bytes. The new format is that in Base64; the old format is the same bytes written as
 * hexadecimal.
 */
public final class TextCipher {

    private static final SecureRandom random = new SecureRandom();

    public static String encrypt(final String text, final char[] key) {
        try {
            // A fresh 12-byte nonce is made on every call, so the same text encrypts differently
            // each time.
            final byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            final byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(text.getBytes("UTF-8"));
            // The layout is the nonce followed by the GCM output, with the 16-byte tag at its end.
            final byte[] out = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Returns "" when the text does not decrypt with this key.
     */
    public static String decrypt(final String text, final char[] key) {
        try {
            // A text made only of hex digits is read as the old format. Anything else is decoded
            // as Base64.
            final byte[] in = HexText.isHexa(text) ? fromHex(text) : Base64.getDecoder().decode(text);
            final byte[] nonce = new byte[12];
            // Input shorter than 12 bytes throws here and ends up as "".
            System.arraycopy(in, 0, nonce, 0, nonce.length);
            // GCM checks the tag, so a wrong key or altered bytes throw instead of giving wrong
            // text.
            return new String(cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(in, nonce.length, in.length - nonce.length), "UTF-8");
        } catch (Exception e) {
            // Every failure, bad Base64 included, is logged and returns "".
            Log.debug("Cipher.decrypt: " + e);
            return "";
        }
    }

    /**
     * The SHA-1 of the password as 40 hexadecimal characters.
     */
    public static char[] hashKey(final char[] password) {
        // The SHA-1 digest is 20 bytes, and each becomes two lowercase hex characters, which makes
        // 40.
        final char[] hex = new char[40];
        final byte[] digest = digest("SHA-1", password);
        for (int i = 0; i < digest.length; i++) {
            // The high nibble comes first. Masking with 15 drops the sign extension of negative
            // bytes.
            hex[2 * i] = Character.forDigit((digest[i] >> 4) & 15, 16);
            hex[2 * i + 1] = Character.forDigit(digest[i] & 15, 16);
        }
        return hex;
    }

    /**
     * True for an empty record and for an old-format (hexadecimal) one: neither takes a hashed key.
     */
    public static boolean isEmpty(final String recordOne) {
        return recordOne.length() == 0 || HexText.isHexa(recordOne);
    }

    private static Cipher cipher(final int mode, final char[] key, final byte[] nonce) throws Exception {
        final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is the SHA-256 of the key's UTF-8 bytes, 32 bytes long, so this is AES-256 with
        // a 128-bit tag.
        c.init(mode, new SecretKeySpec(digest("SHA-256", key), "AES"), new GCMParameterSpec(128, nonce));
        return c;
    }

    private static byte[] digest(final String algorithm, final char[] key) {
        try {
            // The key characters become a String only to get their UTF-8 bytes.
            return MessageDigest.getInstance(algorithm).digest(new String(key).getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static byte[] fromHex(final String s) {
        // An odd length drops the last character. Callers pass only text that isHexa accepted.
        final byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
