// Stand-in for the analytics back end (the outside analytics SDK): it logs and records each event it is sent.
package analytics;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events go only to logcat and the in-memory events list instead of being sent to the analytics
 * back end, and the extra int values, Date and count that some track calls take are ignored.
 */
public class AnalyticsSdk {
    /** Each event sent: its name and its data. */
    public static final List<Object[]> events = new CopyOnWriteArrayList<>();
    public static final Map<String, String> userAttributes = new HashMap<>();

    private static void record(String name, Object data) {
        Log.d("AnalyticsSdk", name + " " + data);
        events.add(new Object[]{name, data});
    }

    public static void trackEventWithParams(String eventName, HashMap<String, Object> properties, int... values) {
        record(eventName, properties);
    }

    public static void trackNumericEvent(String eventName, int count, double amount) {
        record(eventName, count + ":" + amount);
    }

    public static void trackLabelEvent(String eventName, String label, int... values) {
        record(eventName, label);
    }

    public static void trackEvent(String eventName, int... values) {
        record(eventName, Arrays.toString(values));
    }

    public static void trackCustomEvent(Context context, String tag, HashMap<String, Object> properties) {
        record(tag, properties);
    }

    public static void trackEventAt(String eventName, HashMap<String, Object> params, Date date, int count) {
        record(eventName, params);
    }

    public static void reportEvent(String eventName, HashMap<String, Object> params) {
        record(eventName, params);
    }

    public static void trackAppEvent(String eventName) {
        record(eventName, null);
    }

    public static void setUserId(String id) {
        userAttributes.put("user_id", id);
    }

    public static void setSdkUserId(String id) {
        userAttributes.put("sdk_user_id", id);
    }

    public static void setUserAttribute(String key, String value) {
        userAttributes.put(key, value);
    }

    public static void setPushEnabled(boolean pushOn) {
        userAttributes.put("push", String.valueOf(pushOn));
    }

    public static void onResume(Context context) {
        record("app_resume", null);
    }

    public static void startSession(Context context) {
        record("session_start", null);
    }

    public static void startPageView(String name) {
        record("page_start", name);
    }

    public static void endPageView(String name) {
        record("page_end", name);
    }
}
