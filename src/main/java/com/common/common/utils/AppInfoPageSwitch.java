/*
 * Reads the ads flag useAppCommonInfoPage, falling back to false.
 */
package com.common.common.utils;

import com.common.common.ConstantReader;

public class AppInfoPageSwitch {

    public static boolean isAppCommonInfoPageEnabled() {
        return ConstantReader.getAdsBoolean("useAppCommonInfoPage", false);
    }
}
