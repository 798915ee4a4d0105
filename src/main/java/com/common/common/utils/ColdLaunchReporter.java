/*
 * Sends the app launch duration, timed by EventTimer under launchEventName, as at most one
 * cold-launch event per process.
 */
package com.common.common.utils;

import analytics.AnalyticsSdk;

import java.util.Date;
import java.util.HashMap;

/**
 * 冷启动耗时上报
 */

public class ColdLaunchReporter {
    public static String launchEventName = "app_launch";
    private static boolean coldLaunchReported = false;

    public static void reportColdLaunch() {
        // 避免重复上报
        if (coldLaunchReported) {
            return;
        }
        // Set before the duration is read, so a null duration means no cold-launch event is sent
        // for the rest of the process.
        coldLaunchReported = true;
        Long launchTime = EventTimer.getInstance().getDuration(launchEventName);
        if (launchTime != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("type", "cold_launch");
            params.put("_duration_ms", launchTime);
            AnalyticsSdk.trackEventAt(launchEventName, params, new Date(), 1);
        }
    }

    public static void endLaunchTimer() {
        EventTimer.getInstance().endTimer(launchEventName);
    }
}
