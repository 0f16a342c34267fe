package unnamed;

/**
 * Encrypts a text with the wallet's key.
 */
public interface ItemSource {
    String encrypt(String text);
}
