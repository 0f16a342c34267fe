package unnamed;

/**
 * Encrypts a text with the wallet's key.
 */
public interface Encrypter {
    /**
     * The implementation supplies the key, so callers pass only the plain text.
     */
    String encrypt(String text);
}
