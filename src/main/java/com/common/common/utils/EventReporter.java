/*
 * Wraps the event's data under the single key "data" and hands the event to
 * AnalyticsEventUtils.trackCustomEvent through one shared instance.
 */
package com.common.common.utils;

import android.content.Context;

import java.util.HashMap;

/** Sends a named event with its data to analytics. */
public class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void reportEvent(Context context, String eventId, String eventData) {
        HashMap<String, Object> params = new HashMap<>();
        // A null eventData is still put, as the value of "data".
        params.put("data", eventData);
        AnalyticsEventUtils.trackCustomEvent(context, eventId, params);
    }
}
