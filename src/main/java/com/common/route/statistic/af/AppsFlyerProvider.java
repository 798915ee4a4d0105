/*
 * Declares the AppsFlyer route: SDK start (optionally delayed), manual session logging,
 * online-time and next-day events, revenue and custom events, and the uninstall token.
 */
package com.common.route.statistic.af;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/** Route: AppsFlyer attribution and its events. */
public interface AppsFlyerProvider {
    void initSDK(Application application, boolean isDelayed);

    void onEventNextDayStart(Context context);

    void onEventOnLineTime(Long duration, int count);

    void manualStartLogSession();

    void onEventOnLineTimeNum(int num);

    void updateServerUninstallToken(String uninstallToken);

    void onEventRevenue(Context context, Float revenue, String productId, String currency, String planId);

    void onEvent(Context context, String eventName);

    void onEvent(Context context, String eventName, Map<String, Object> eventValues);
}
