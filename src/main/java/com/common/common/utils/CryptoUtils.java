/*
 * Offers an MD5 hex digest, two string transforms delegated to a native call on the app
 * environment, and an AES text decryption wrapper.
 */
package com.common.common.utils;

import com.common.common.UserAppEnv;

import java.security.MessageDigest;

public class CryptoUtils {

    private static byte[] keyBytes = {};

    private static byte[] ivBytes = {};

    private static String cipherAlgorithm = "DESede";
    private static String charsetName = "UTF-8";

    /**
     * Encodes as UTF-8 before hashing, so equal strings always give the same 32-character
     * uppercase hex.
     */
    public static String digestString(String raw) throws Exception {
        return digestBytes(raw.getBytes(charsetName));
    }

    /**
     * Returns null and logs the message if the native call throws.
     */
    public static String encryptPrimary(String data) {
        try {
            return AdMathUtils.asString(UserAppEnv.getAppEnv().jniCall("5", data));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("" + e.getMessage());
        }
        return null;
    }

    /**
     * If decryption throws, the input text is returned unchanged.
     */
    public static String aesDecrypt(String password, String text) {
        try {
            text = AesCipherUtil.decryptText(text, password, null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return text;
    }

    public static String digestBytes(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(bytes);
            byte[] md5Bytes = digest.digest();
            return toUpperHex(md5Bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encryptSecondary(String data) {
        try {
            return AdMathUtils.asString(UserAppEnv.getAppEnv().jniCall("3", data));
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log("" + e.getMessage());
        }
        return null;
    }

    public static String toUpperHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {

            // Masking with 0xFF keeps negative bytes positive, and the zero pad keeps two digits
            // each: -1 becomes ff and 10 becomes 0a, later upper-cased to FF and 0A.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                result.append("0" + hex);
            } else {
                result.append(hex);
            }
        }
        return result.toString().toUpperCase();
    }

}
