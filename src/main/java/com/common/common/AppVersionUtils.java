package com.common.common;

import android.content.Context;

import com.common.common.utils.AnalyticsEventUtils;
import com.common.common.utils.AppLaunchTracker;
import com.common.common.utils.LaunchInfoHelper;

import onlineconfig.OnlineConfigHelper;

public class AppVersionUtils {

    /** Days since the first play, the first day being 1. */
    public static int getLauncherDays(Context context) {
        return AppLaunchTracker.getInstance().getLaunchDays(context);
    }

    /** Whether this install runs the ads A/B test (channel suffix 9). */
    public static boolean isAdsABTest() {
        return ConstantReader.getAdsBoolean("ADS_AB_TEST", false);
    }

    /** Whether the running version is the one first installed. */
    public static boolean isInstallVersion(Context context) {
        return LaunchInfoHelper.getInstance().isInstallVersionMatched(context);
    }

    /** The online param's value, "" when it is unknown. */
    public static String getOnlineConfigParams(String key) {
        return OnlineConfigHelper.getConfig(key);
    }

    public static void onEvent(String eventName, String label) {
        AnalyticsEventUtils.trackLabelEventWithValues(eventName, label);
    }

    public static void onNewEvent(String eventName) {
        AnalyticsEventUtils.trackEventWithValues(eventName);
    }
}
