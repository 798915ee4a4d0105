/*
 * Runs when a scheduled alarm fires: builds a notification from the title, content and id extras
 * set by NotificationProviderImpl, and posts it under that id so that a later cancel by the same
 * id removes it.
 */
package app.facade.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import water.color.sort.puzzle.games.R;

/** Posts a local notification when its alarm goes off; tapping it opens the game. */
public class NotifyReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "local_notify";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later drop notifications that have no channel; creating an existing
            // channel again leaves it unchanged, so this can run on every alarm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Auto-cancel removes the notification once it is tapped.
        builder.setSmallIcon(R.drawable.notify_icon).setAutoCancel(true)
                .setContentTitle(intent.getStringExtra("title")).setContentText(intent.getStringExtra("content"))
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        // Id 0 is used if the extra is missing.
        manager.notify(intent.getIntExtra("id", 0), builder.build());
    }
}
