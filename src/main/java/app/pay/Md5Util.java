/*
 * Turns a byte array into its MD5 digest written as 32 lowercase hex characters. md5Hex names the
 * algorithm, digest obtains a MessageDigest and hashes the bytes, and toHexChars spells out each
 * digest byte as two hex digits.
 */
package app.pay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Util {
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Always fills 32 characters, so the input must hold at least 16 bytes, which is the MD5
     * digest length. Each byte gives its high nibble, then its low nibble; masking with 0xf drops
     * the sign bits a negative byte carries after promotion, so byte 0xA3 gives 'a' then '3'.
     */
    private static char[] toHexChars(byte[] bytes) {
        char[] chars = new char[32];
        for (int i = 0; i < chars.length; i += 2) {
            byte b = bytes[i / 2];
            chars[i] = HEX_DIGITS[(b >>> 4) & 0xf];
            chars[i + 1] = HEX_DIGITS[b & 0xf];
        }
        return chars;
    }

    private static char[] digestToHexChars(String algorithm, byte[] bytes) {
        return toHexChars(digest(algorithm, bytes));
    }

    private static String digestToHexString(String algorithm, byte[] bytes) {
        return new String(digestToHexChars(algorithm, bytes));
    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(
                    "Could not find MessageDigest with algorithm \"" + algorithm + "\"", ex);
        }
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        return getDigest(algorithm).digest(bytes);
    }

    public static String md5Hex(byte[] bytes) {
        return digestToHexString("MD5", bytes);
    }
}
