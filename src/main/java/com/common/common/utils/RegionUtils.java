package com.common.common.utils;

import java.util.Locale;

/** Where the user is: outside mainland China ("foreign") by the device's country. */
public class RegionUtils {
    public static boolean isForeign() {
        return !"CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
