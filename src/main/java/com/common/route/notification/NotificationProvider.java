/*
 * Declares the local notification route: scheduling and cancelling in-app messages, delayed
 * notifies, active time and the open-state check.
 */
package com.common.route.notification;

/** Route: local notifications. */
public interface NotificationProvider {
    boolean getNotifyOpenState();

    void cancelInAppMessageStatic();

    void clearLocNotifications();

    void showDelayNotify(String notify);

    void initActiveTime();

    void cancelCurNotify(String id);

    void scheduleInAppMessageStatic();
}
