/*
 * Static entry points for notification and in-app message features; each fetches the
 * NotificationProvider from ServiceLocator afresh and does nothing when none is registered.
 */
package app.facade;

import androidx.annotation.Nullable;

import com.common.route.notification.NotificationProvider;

import router.ServiceLocator;

public class NotificationHelper {
    /**
     * Reports false when no provider is registered, so callers cannot tell a closed state from a
     * missing service.
     */
    public static boolean isNotifyOpen() {
        NotificationProvider provider = ServiceLocator.getInstance().getProvider(NotificationProvider.class);
        if (provider != null) {
            return provider.getNotifyOpenState();
        }
        return false;
    }
    public static void cancelInAppMessage() {
        NotificationProvider provider = ServiceLocator.getInstance().getProvider(NotificationProvider.class);
        if (provider != null) {
            provider.cancelInAppMessageStatic();
        }
    }

    public static void clearLocNotifications() {
        NotificationProvider provider = ServiceLocator.getInstance().getProvider(NotificationProvider.class);
        if (provider != null) {
            provider.clearLocNotifications();
        }
    }

    /**
     * The notify string goes to the provider unchanged; its format is defined by the provider.
     */
    public static void showDelayNotify(final String notify) {
        NotificationProvider provider = ServiceLocator.getInstance().getProvider(NotificationProvider.class);
        if (provider != null) {
            provider.showDelayNotify(notify);
        }
    }

    public static void initActiveTime() {
        NotificationProvider provider = ServiceLocator.getInstance().getProvider(NotificationProvider.class);
        if (provider != null) {
            provider.initActiveTime();
        }
    }
    /**
     * id is marked Nullable and is forwarded as is, null included.
     */
    public static void cancelCurNotify(@Nullable final String id) {
        NotificationProvider provider = ServiceLocator.getInstance().getProvider(NotificationProvider.class);
        if (provider != null) {
            provider.cancelCurNotify(id);
        }
    }

    /**
     * Like cancelInAppMessage, this does nothing without a provider.
     */
    public static void scheduleInAppMessage() {
        NotificationProvider provider = ServiceLocator.getInstance().getProvider(NotificationProvider.class);
        if (provider != null) {
            provider.scheduleInAppMessageStatic();
        }
    }
}
