/*
 * Schedules, cancels and clears local notifications through AlarmManager alarms whose
 * PendingIntents target NotifyReceiver. The notification id serves as both the PendingIntent
 * request code and the posted notification's id. Scheduled ids are kept in shared preferences as a
 * comma-ended list, so clearLocNotifications can find pending alarms even after the process
 * restarts. All system services come from the application context.
 */
package app.facade.impl;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.route.notification.NotificationProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local notifications: showDelayNotify takes {"id", "title", "content", "delay" (seconds)} and sets an alarm
 * that makes NotifyReceiver post it; the scheduled ids are kept so that they can be cleared.
 */
public class NotificationProviderImpl implements NotificationProvider {
    /**
     * Value format: each scheduled id followed by a comma, for example "3,7,".
     */
    private static final String KEY_IDS = "local_notify_ids";

    @Override
    public boolean getNotifyOpenState() {
        return notificationManager().areNotificationsEnabled();
    }

    @Override
    public void cancelInAppMessageStatic() {
        // This app has no in-app message service.
    }

    @Override
    public void clearLocNotifications() {
        // "3,7," splits into "3" and "7" because trailing empty strings are dropped; an empty
        // value splits into one empty string, which the check skips.
        for (String id : ids().split(",")) {
            if (!id.isEmpty()) {
                // A fresh intent without extras still matches the stored one, because
                // PendingIntent matching uses the request code and component and ignores extras.
                cancelAlarm(Integer.parseInt(id));
            }
        }
        SharedPreferencesUtil.getInstance().setString(context(), KEY_IDS, "");
        // Also removes notifications that were already posted, not just pending alarms.
        notificationManager().cancelAll();
    }

    @Override
    public void showDelayNotify(String notify) {
        try {
            JSONObject json = new JSONObject(notify);
            int id = json.getInt("id");
            Intent intent = new Intent(context(), NotifyReceiver.class)
                    .putExtra("id", id).putExtra("title", json.optString("title")).putExtra("content", json.optString("content"));
            AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
            // The delay is in seconds: a delay of 60 fires 60000 ms from now, and RTC_WAKEUP wakes
            // the device at that wall-clock time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + json.getLong("delay") * 1000, pendingIntent(id, intent));
            // An id scheduled twice is appended again.
            SharedPreferencesUtil.getInstance().setString(context(), KEY_IDS, ids() + id + ",");
        } catch (JSONException e) {
            // A missing id or delay, or bad JSON, lands here and nothing is scheduled; a missing
            // title or content only falls back to "".
            AppLogger.error("COM-Notification", "bad notification " + notify + ": " + e);
        }
    }

    @Override
    public void initActiveTime() {
        SharedPreferencesUtil.getInstance().setLong("notify_active_time", System.currentTimeMillis());
    }

    @Override
    public void cancelCurNotify(String id) {
        if (TextUtils.isEmpty(id)) {
            // An empty id clears posted notifications only; pending alarms and the stored id list
            // stay.
            notificationManager().cancelAll();
            return;
        }
        // Cancels the alarm if it has not fired yet and removes the notification if it was posted;
        // the stored id list is left unchanged.
        cancelAlarm(Integer.parseInt(id));
        notificationManager().cancel(Integer.parseInt(id));
    }

    @Override
    public void scheduleInAppMessageStatic() {
        // This app has no in-app message service.
    }

    private void cancelAlarm(int id) {
        ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent(id, new Intent(context(), NotifyReceiver.class)));
    }

    private PendingIntent pendingIntent(int id, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same id, so
        // scheduling an id again updates its title and content; Android 12 and later require a
        // mutability flag.
        return PendingIntent.getBroadcast(context(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String ids() {
        return SharedPreferencesUtil.getInstance().getString(context(), KEY_IDS, "");
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Context context() {
        return UserAppHelper.getApplication();
    }
}
