/*
 * Routes app analytics calls to AnalyticsSdk, AnalyticsBundleSender and AnalyticsInitializer, and
 * gates some events so they are sent once per install. Each Once method checks a boolean flag
 * through UserAppHelper, sends the event only when the flag is unset, then sets it. A gated event
 * therefore goes out once until that flag is cleared. Flags use two independent key families,
 * app_event_ and app_new_event_, so trackEventOnce and trackEventOnceNew for the same name each
 * send once. getDeviceInfoJson builds a small JSON of device identifiers with a fallback chain.
 */
package com.common.common.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

import analytics.AnalyticsBundleSender;
import analytics.AnalyticsInitializer;
import analytics.AnalyticsSdk;
import app.facade.DeviceIdProvider;
import com.common.common.UserAppHelper;

/**
 * 埋点统一封装。
 */
public class AnalyticsEventUtils {

    public static void preloadSdk(Context context) {
    }

    public static void initAnalytics(Context context) {
        AnalyticsInitializer.init(context);
    }

    /**
     * The flag is set only after trackEvent returns, so if sending throws, the flag stays unset
     * and the event is tried again on the next call.
     */
    public static void trackEventOnce(String eventName) {
        if (!(UserAppHelper.getBooleanPreference("app_event_" + eventName, false))) {
            trackEvent(eventName);
            UserAppHelper.setBooleanPreference("app_event_" + eventName, true);
        }
    }

    public static void trackParamsEvent(String eventName, HashMap<String, Object> params) {
        // Through varargs, the 0 becomes a one-element values array.
        trackEventWithParams(eventName, params, 0);
    }

    public static void trackEvent(String eventName) {
        trackEventWithValues(eventName, 0);
    }

    /**
     * Gated per event and label pair, for example key app_event_level_label_3 for event level and
     * label 3. currentCount is sent as the single value.
     */
    public static void trackLabelEventOnce(String eventName, String label, int currentCount) {
        if (!(UserAppHelper.getBooleanPreference(new StringBuilder().append("app_event_").append(eventName).append("_label_").append(label).toString(), false))) {
            trackLabelEventWithValues(eventName, label, currentCount);
            UserAppHelper.setBooleanPreference(new StringBuilder().append("app_event_").append(eventName).append("_label_").append(label).toString(), true);
        }
    }

    /**
     * This wrapper and the next two go to the app_new_event_ methods, which share one flag per
     * event name. Whichever of trackEventOnceNew, trackEventWithParamsOnce or
     * trackLabelEventOnceNew runs first for a name blocks the other two.
     */
    public static void trackOnceEventSimple(String eventName) {
        trackEventOnceNew(eventName, new int[]{0});
    }

    public static void trackOnceWithParams(String eventName, HashMap<String, Object> params) {
        trackEventWithParamsOnce(eventName, params, new int[]{0});
    }

    public static void trackLabelEventOnceSimple(String eventName, String label) {
        trackLabelEventOnceNew(eventName, label, new int[]{0});
    }

    /**
     * Uses the same key as trackLabelEventOnce, so either method blocks the other for that event
     * and label.
     */
    public static void trackLabelOnce(String eventName, String label) {
        if (!(UserAppHelper.getBooleanPreference(new StringBuilder().append("app_event_").append(eventName).append("_label_").append(label).toString(), false))) {
            trackEventLabel(eventName, label);
            UserAppHelper.setBooleanPreference(new StringBuilder().append("app_event_").append(eventName).append("_label_").append(label).toString(), true);
        }
    }

    public static void trackEventLabel(String eventName, String label) {
        trackLabelEventWithValues(eventName, label, new int[]{0});
    }

    /**
     * The flag is keyed by event name only, so after the first label is sent, calls with any other
     * label for that event are skipped.
     */
    public static void trackLabelEventOnceNew(String eventName, String label, int... values) {
        if (!UserAppHelper.getBooleanPreference("app_new_event_" + eventName, false)) {
            trackLabelEventWithValues(eventName, label, values);
            UserAppHelper.setBooleanPreference("app_new_event_" + eventName, true);
        }
    }

    public static void trackEventWithParamsOnce(String eventName, HashMap<String, Object> params, int... value) {
        if (!UserAppHelper.getBooleanPreference("app_new_event_" + eventName, false)) {
            trackEventWithParams(eventName, params, value);
            UserAppHelper.setBooleanPreference("app_new_event_" + eventName, true);
        }
    }

    public static void trackEventOnceNew(String eventName, int... values) {
        if (!UserAppHelper.getBooleanPreference("app_new_event_" + eventName, false)) {
            trackEventWithValues(eventName, values);
            UserAppHelper.setBooleanPreference("app_new_event_" + eventName, true);
        }
    }

    /**
     * From here on, the sender methods pass straight to AnalyticsSdk with no gating. The values
     * array is empty when a caller gives no trailing arguments.
     */
    public static void trackEventWithParams(String eventName, HashMap<String, Object> properties, int... values) {
        AnalyticsSdk.trackEventWithParams(eventName, properties, values);
    }

    public static void trackNumericEvent(String eventName, int count, double amount) {
        AnalyticsSdk.trackNumericEvent(eventName, count, amount);
    }

    public static void trackLabelEventWithValues(String eventName, String label, int... values) {
        AnalyticsSdk.trackLabelEvent(eventName, label, values);
    }


    public static void trackEventWithValues(String eventName, int... values) {
        AnalyticsSdk.trackEvent(eventName, values);
    }


    public static void trackCustomEvent(Context context, String tag, HashMap<String, Object> properties) {
        AnalyticsSdk.trackCustomEvent(context, tag, properties);
    }


    /**
     * Tries three sources in order, each guarded so a failure leaves an empty value: the device id
     * first, then the MAC, then the fallback id when both are empty. For example, an empty device
     * id with a MAC gives device_id equal to that MAC. The mac key is present only when getMac
     * succeeded.
     */
    public static String getDeviceInfoJson(Context context) {
        String deviceId;
        String mac;
        try {
            JSONObject json = new JSONObject();
            deviceId = "";
            try {
                deviceId = DeviceIdProvider.getDeviceId();
            } catch (Exception e) {
            }
            mac = "";
            try {
                mac = DeviceIdProvider.getMac();
                json.put("mac", mac);
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = mac;
            }
            if (TextUtils.isEmpty(deviceId)) {
                try {
                    deviceId = DeviceIdProvider.getFallbackId();
                } catch (Exception e) {
                }
            }
            json.put("device_id", deviceId);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setUserId(final String id) {
        AnalyticsSdk.setUserId(id);
    }
    /**
     * Goes to setSdkUserId, a separate AnalyticsSdk setter from the one setUserId uses.
     */
    public static void setUserIdSdk(final String id) {
        AnalyticsSdk.setSdkUserId(id);
    }
    public static void setUserAttribute(final String key, final String value) {
        AnalyticsSdk.setUserAttribute(key, value);
    }

    public static void initChannel(final Context context, final String channel) {

    }

    public static void onAppResume(Context context) {
        AnalyticsSdk.onResume(context);
    }

    public static void startPageView(final String name) {
        AnalyticsSdk.startPageView(name);
    }

    public static void endPageView(final String name) {
        AnalyticsSdk.endPageView(name);
    }

    public static void trackAppEvent(String eventName) {
        AnalyticsSdk.trackAppEvent(eventName);
    }

    public static void trackSessionStart(Context context) {
        AnalyticsSdk.startSession(context);
    }

    public static void trackShare(String contentType, String itemId) {
        // The Bundle-based methods below send fixed event and parameter names through
        // AnalyticsBundleSender instead of AnalyticsSdk.
        Bundle params = new Bundle();
        params.putString("content_type", contentType);
        params.putString("item_id", itemId);
        AnalyticsBundleSender.logEvent("share", params);
    }

    public static void trackContentSelect(String contentType, String itemId) {
        Bundle params = new Bundle();
        params.putString("content_type", contentType);
        params.putString("item_id", itemId);
        AnalyticsBundleSender.logEvent("select_content", params);
    }

    public static void trackTutorialBegin(String level) {
        Bundle params = new Bundle();
        AnalyticsBundleSender.logEvent("tutorial_begin", params);
        
    }

    public static void trackTutorialComplete(String level) {
        Bundle params = new Bundle();
        AnalyticsBundleSender.logEvent("tutorial_complete", params);
        
    }

    public static void trackUnlockAchievement(String achievementName) {
        Bundle params = new Bundle();
        params.putString("achievement_id", achievementName);
        AnalyticsBundleSender.logEvent("unlock_achievement", params);
    }

    public static void trackEarnCurrency(String currencyName, int amount) {
        Bundle params = new Bundle();
        params.putString("virtual_currency_name", currencyName);
        // value is stored as an int, so amounts are whole units.
        params.putInt("value", amount);
        AnalyticsBundleSender.logEvent("earn_virtual_currency", params);
    }

    public static void trackSpendCurrency(String currencyName, int amount) {
        Bundle params = new Bundle();
        params.putString("virtual_currency_name", currencyName);
        params.putInt("value", amount);
        
        AnalyticsBundleSender.logEvent("spend_virtual_currency", params);
    }

    /**
     * score is passed as a string, not a number.
     */
    public static void trackScore(String character, String level, String score) {
        Bundle params = new Bundle();
        params.putString("character", character);
        params.putString("level", level);
        params.putString("score", score);
        AnalyticsBundleSender.logEvent("post_score", params);
    }
}
