package com.common.common.utils;

import android.text.TextUtils;

import com.common.common.UserAppHelper;

public class MarketChannelUtils {
    public static String oppoMarketPackage = "com.oppo.market";
    public static String heytapMarketPackage = "com.heytap.market";

    public static String getMarketPackage(String channel) {
        String marketChannel = channel;
        if (!TextUtils.isEmpty(channel)
                && LaunchInfoHelper.getInstance().isPackageInstalled(UserAppHelper.getApplication(), channel)) {
            return channel;
        }
        if (LaunchInfoHelper.getInstance().isPackageInstalled(UserAppHelper.getApplication(), heytapMarketPackage)) {
            marketChannel = heytapMarketPackage;
        }
        return marketChannel;
    }

    public static boolean isOppoMarketPackage(String channel) {
        if (android.text.TextUtils.equals(oppoMarketPackage, channel)) {
            return true;
        }
        return false;

    }
}
