/*
 * Singleton registered once as lifecycle callbacks. It keeps live activities in order of last
 * resume, with the top activity at the end, removes them when they are destroyed, and counts
 * started activities to tell whether the app is in the foreground.
 */
package com.common.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.common.game.GameActivity;

import java.util.ArrayList;
import java.util.List;

/** Tracks the app's live activities, the top one, the game's and whether any is started. */
public class ActivityStackUtils implements Application.ActivityLifecycleCallbacks {
    /**
     * Created on the first getInstance call; later calls ignore their application argument.
     */
    private static ActivityStackUtils instance;

    private final List<Activity> activities = new ArrayList<>();
    /**
     * Rises in onStart and falls in onStop, so any value above 0 means some activity is visible.
     */
    private int startedCount;

    public static synchronized ActivityStackUtils getInstance(Application application) {
        if (instance == null) {
            instance = new ActivityStackUtils();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The most recent live game activity, whichever screen is on top. */
    public synchronized GameActivity getCurrentActivity() {
        // Scans from the end, so the most recently resumed game activity wins even when another
        // screen is on top.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i) instanceof GameActivity) return (GameActivity) activities.get(i);
        }
        return null;
    }

    public synchronized List<Activity> getActivities() {
        // Returns a copy, so callers can iterate it while lifecycle callbacks change the list.
        return new ArrayList<>(activities);
    }

    public boolean isAppForeground() {
        return startedCount > 0;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        // Moves the activity to the end, e.g. [A, B] with A resumed becomes [B, A], so A is the
        // top; remove also prevents duplicates.
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
