/*
 * Application class that publishes itself in attachBaseContext and initializes the common layer in
 * a fixed order in onCreate. It counts started activities to tell the game's callback handler when
 * the app as a whole enters the foreground or the background. It also passes each created or
 * resumed activity to UserAppHelper.
 */
package com.common.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.common.common.utils.ActivityStackUtils;

import app.callback.GameCallbackHandler;
import com.common.common.utils.AnalyticsEventUtils;
import com.common.common.utils.AppLaunchTracker;
import com.common.route.statistic.af.AppsFlyerProvider;

/** The app's Application: starts the common layer and tells it which activity runs. */
public class UserApp extends Application {
    /**
     * Set in attachBaseContext, so curApp returns null before the framework attaches the base
     * context.
     */
    private static UserApp instance;
    /**
     * Number of activities between onStart and onStop; it is changed only in lifecycle callbacks.
     */
    private int startedActivities;

    private final AppLifecycleListener appLifecycleListener = new AppLifecycleListener() {
        @Override
        public void onAppEnterForeground() {
            GameCallbackHandler.getInstance().reportAppEnterForeground();
        }

        @Override
        public void onAppEnterBackground() {
            GameCallbackHandler.getInstance().reportAppEnterBackground();
        }
    };

    public static Context curApp() {
        return instance;
    }

    public static String getAppType() {
        return UserAppHelper.getAppName();
    }

    public static boolean isDebugVersion() {
        return UserAppHelper.isDebugMode();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before onCreate, so code that runs during onCreate can already use curApp.
        instance = this;
        com.common.UserAppEnv.setAppMain(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The app type is set before init, and the helper is marked initialized only after init
        // returns.
        UserAppHelper.setAppType(AppType.C_GAME_APP);
        UserAppHelper.getInstance().init();
        UserAppHelper.setInitialized();
        ActivityStackUtils.getInstance(this);
        AnalyticsEventUtils.initAnalytics(this);
        AppLaunchTracker.getInstance().recordLaunch(this);
        // The AppsFlyer SDK is initialized before the next-day-start event is sent through it.
        router.ServiceLocator.getInstance().getProvider(AppsFlyerProvider.class).initSDK(this, false);
        router.ServiceLocator.getInstance().getProvider(AppsFlyerProvider.class).onEventNextDayStart(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Called on both create and resume, so the helper holds the activity most recently
                // created or resumed.
                UserAppHelper.getInstance().attachContext(activity);
                UserAppHelper.getInstance().recordActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment fires only on the change from 0 to 1; a second activity starting
                // while one is already started reports nothing.
                if (startedActivities++ == 0) {
                    appLifecycleListener.onAppEnterForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                UserAppHelper.getInstance().attachContext(activity);
                UserAppHelper.getInstance().recordActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Fires only when the last started activity stops. When one activity replaces
                // another, the new one starts before the old one stops, so the count goes 1, 2, 1
                // and no background event is sent.
                if (--startedActivities == 0) {
                    appLifecycleListener.onAppEnterBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
