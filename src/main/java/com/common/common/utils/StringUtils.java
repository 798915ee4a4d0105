package com.common.common.utils;

/** Text helpers: a value that is missing or not a number gives the default. */
public class StringUtils {
    public static int toIntOrDefault(String value, int defValue) {
        return AdMathUtils.parseInt(value, defValue);
    }

    public static long toLongOrDefault(String value, long defValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defValue;
        }
    }
}
