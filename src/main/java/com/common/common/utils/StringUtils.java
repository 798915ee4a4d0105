/*
 * Converts text to ints, longs, floats and booleans and URL-encodes values. The long, float and
 * string helpers fall back to the given default on null or unparsable text.
 */
package com.common.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Text helpers: a value that is missing or not of the type gives the default. */
public class StringUtils {
    public static int toIntOrDefault(String value, int defValue) {
        return AdMathUtils.parseInt(value, defValue);
    }

    public static int getIntOrDefault(String value, int defValue) {
        return AdMathUtils.parseInt(value, defValue);
    }

    public static long toLongOrDefault(String value, long defValue) {
        try {
            // Trimming lets " 42 " parse as 42. A null value throws inside the try and gives the
            // default, as does "4.2".
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static float getFloatOrDefault(String value, float defValue) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    public static String getStringOrDefault(String value, String defValue) {
        return value == null ? defValue : value;
    }

    public static boolean parseBoolean(String value) {
        // Only "true" in any letter case gives true; null and all other text give false.
        return Boolean.parseBoolean(value);
    }

    /** The value as URL-encoded UTF-8 text. */
    public static String encode(Object value) {
        try {
            // A null value is encoded as the text "null", and spaces become "+".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
