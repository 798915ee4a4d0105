/*
 * Tracks whether the app is visible by counting started activities, and keeps the current resumed
 * activity and a rolling list of page events, as ActivityLifecycleCallbacks. Readers use get();
 * start replaces the instance and registers the new one, so values begin fresh from that call.
 */
package app.jank;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import org.json.JSONArray;

/** Whether the app is in the foreground, since when (elapsedRealtime), its current page and recent page events. */
public final class AppState implements Application.ActivityLifecycleCallbacks {
    private static AppState current = new AppState();
    public volatile boolean foreground;
    public volatile String sceneName = "";
    public volatile long foregroundStartMs;
    public final JSONArray pageEventInfo = new JSONArray();
    private int startedCount;

    public static AppState get() {
        return current;
    }

    /** Starts tracking the application's activities afresh. */
    public static void start(Application application) {
        current = new AppState();
        application.registerActivityLifecycleCallbacks(current);
    }

    private synchronized void pageEvent(String event, Activity activity) {
        // Holds at most 20 entries and drops the oldest first; entries look like "resume:<activity
        // class>@<wall-clock ms>".
        if (pageEventInfo.length() >= 20) {
            pageEventInfo.remove(0);
        }
        pageEventInfo.put(event + ":" + activity.getClass().getName() + "@" + System.currentTimeMillis());
    }

    @Override public void onActivityCreated(Activity a, Bundle s) { pageEvent("create", a); }
    @Override public void onActivityStarted(Activity a) {
        // Example: A starts (0 to 1, foreground), B starts (1 to 2), A stops (2 to 1, still
        // foreground), B stops (1 to 0, background).
        if (startedCount++ == 0) {
            foreground = true;
            foregroundStartMs = SystemClock.elapsedRealtime();
        }
    }
    @Override public void onActivityResumed(Activity a) {
        sceneName = a.getClass().getName();
        pageEvent("resume", a);
    }
    @Override public void onActivityPaused(Activity a) { pageEvent("pause", a); }
    @Override public void onActivityStopped(Activity a) {
        // The guard keeps the count at zero if a stop arrives for an activity that was started
        // before registration.
        if (startedCount > 0 && --startedCount == 0) {
            foreground = false;
        }
    }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    @Override public void onActivityDestroyed(Activity a) { pageEvent("destroy", a); }
}
