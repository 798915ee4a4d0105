/*
 * Encrypts and decrypts text with AES/CBC/PKCS5Padding and Base64. Encryption turns the text into
 * UTF-8 bytes, passes them through encryptAes, then through encodeBase64. Decryption runs
 * decodeBase64, then decryptAes, then UTF-8 decoding. Key and IV strings are each forced to 16
 * characters first, and failures are logged and become null rather than thrown.
 */
package com.common.common.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.ErrorLogger;

/**
 * AES 加解密工具（key 与偏移量默认右侧补零）。
 */
public class AesCipherUtil {
    /**
     * Right-pads the key with '0' or truncates it to 16 characters, so "abc" becomes "abc" plus
     * thirteen '0's. The AES key size then follows the UTF-8 byte count, which is 16 for ASCII
     * text.
     */
    private static SecretKeySpec buildKeySpec(String key) {
        String safeKey = key == null ? "" : key;
        StringBuffer keyBuffer = new StringBuffer(16);

        keyBuffer.append(safeKey);
        while (keyBuffer.length() < 16) {
            keyBuffer.append("0");
        }

        if (keyBuffer.length() > 16) {
            keyBuffer.setLength(16);
        }

        byte[] rawKey = null;
        try {
            rawKey = keyBuffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.log(e);
        }

        return new SecretKeySpec(rawKey, "AES");
    }

    /**
     * Uses the same 16-character rule as buildKeySpec, since CBC needs a 16-byte IV; a null IV is
     * padded in full.
     */
    private static IvParameterSpec buildIvSpec(String iv) {
        StringBuffer ivBuffer = new StringBuffer(16);
        String safeIv = iv == null ? "" : iv;
        ivBuffer.append(safeIv);
        while (ivBuffer.length() < 16) {
            ivBuffer.append("0");
        }
        if (ivBuffer.length() > 16) {
            ivBuffer.setLength(16);
        }

        byte[] rawIv = null;
        try {
            rawIv = ivBuffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.log(e);
        }

        return new IvParameterSpec(rawIv);
    }

    public static String encryptText(String source, String key) {
        // A null IV here pairs with decryptText called with a null iv.
        return encryptTextWithIv(source, key, null);
    }

    public static String encryptTextWithIv(String source, String key, String iv) {
        byte[] encryptData = null;
        try {
            encryptData = source.getBytes("UTF-8");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // PKCS5 padding adds 1 to 16 bytes, so 5 plaintext bytes give 16 bytes of ciphertext and
        // 16 plaintext bytes give 32.
        encryptData = encryptAes(encryptData, key, iv);
        return encodeBase64(encryptData);
    }

    public static byte[] decodeBase64(String data) throws Exception {
        byte[] bytes = null;
        // Null or empty input returns null without calling the decoder.
        if (data != null && !data.isEmpty()) {
            return Base64.decode(data, Base64.DEFAULT);
        }
        return bytes;
    }

    public static String decryptText(String source, String key, String iv) {
        String data = null;
        byte[] decryptData = null;
        try {
            decryptData = decodeBase64(source);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // A wrong key or IV normally fails the padding check in doFinal, which decryptAes logs and
        // maps to null.
        decryptData = decryptAes(decryptData, key, iv);

        if (decryptData == null) {
            return data;
        }
        try {
            data = new String(decryptData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.log(e);
        }

        return data;
    }

    public static String encodeBase64(byte[] data) {
        // Base64.DEFAULT splits long output into lines and ends it with a newline; decodeBase64
        // uses the same flag.
        return new String(Base64.encode(data, Base64.DEFAULT));
    }

    public static byte[] decryptAes(byte[] source, String key, String iv) {
        byte[] decryptData = null;
        try {
            SecretKeySpec keySpec = buildKeySpec(key);

            // Creating a new Cipher on each call means no cipher state is shared between calls.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = buildIvSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            decryptData = cipher.doFinal(source);
        } catch (Exception e) {
            ErrorLogger.log(e);
            decryptData = null;
        }
        return decryptData;
    }

    public static byte[] encryptAes(byte[] source, String key, String iv) {
        byte[] encryptData = null;
        try {
            SecretKeySpec keySpec = buildKeySpec(key);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = buildIvSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            encryptData = cipher.doFinal(source);
        } catch (Exception e) {
            ErrorLogger.log(e);
            encryptData = null;
        }
        return encryptData;
    }
}
