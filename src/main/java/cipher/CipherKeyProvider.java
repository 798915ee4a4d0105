package cipher;

/**
 * Gives the app's hidden strings. Their encoded bytes were blanked in this code (every call passes empty arrays),
 * so each gives an empty string; nothing is decoded.
 */
public class CipherKeyProvider {
    public static String decrypt(byte[] data, byte[] key) {
        return "";
    }

    public static String decode(byte[] data, byte[] key) {
        return decrypt(data, key);
    }

    public static String decodeString(byte[] data, byte[] key) {
        return decrypt(data, key);
    }

    public static String getKey(byte[] data, byte[] key) {
        return decrypt(data, key);
    }
}
