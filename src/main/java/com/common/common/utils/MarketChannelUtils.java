/*
 * Chooses which market app package to use and tests a package name against oppoMarketPackage.
 */
package com.common.common.utils;

import android.text.TextUtils;

import com.common.common.UserAppHelper;

public class MarketChannelUtils {
    public static String oppoMarketPackage = "com.oppo.market";
    public static String heytapMarketPackage = "com.heytap.market";

    /**
     * Returns packageName if it is non-empty and installed, else heytapMarketPackage if that is
     * installed, else packageName unchanged, even when empty.
     */
    public static String getMarketPackage(String packageName) {
        String marketPackage = packageName;
        if (!TextUtils.isEmpty(packageName)
                && LaunchInfoHelper.getInstance().isPackageInstalled(UserAppHelper.getApplication(), packageName)) {
            return packageName;
        }
        if (LaunchInfoHelper.getInstance().isPackageInstalled(UserAppHelper.getApplication(), heytapMarketPackage)) {
            marketPackage = heytapMarketPackage;
        }
        return marketPackage;
    }

    public static boolean isOppoMarketPackage(String packageName) {
        // TextUtils.equals accepts null, so a null name gives false.
        if (TextUtils.equals(oppoMarketPackage, packageName)) {
            return true;
        }
        return false;

    }
}
