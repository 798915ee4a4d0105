/*
 * Conversions that return a default instead of throwing.
 */
package com.common.common.utils;

/** Value conversions that never throw. */
public class AdMathUtils {
    public static String asString(Object value) {
        // Keeps null as null rather than turning it into the text "null".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Trims first, so " 42 " gives 42; null, "" or "12x" throw inside the try and give defValue.
     */
    public static int parseInt(String value, int defValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }
}
