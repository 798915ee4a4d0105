/*
 * Checks the app's dynamic shortcuts and its launches from a shortcut. With the enable_shortcut
 * online param on, the game's start publishes the feedback and retention shortcuts; with it off,
 * there are none. A launch carrying a ShortcutAction extra reports an app_shortcut analytics
 * event, and the feedback action opens FeedbackActivity from the application context. shortcutIds
 * first waits for the app's executor, since the shortcuts are set by work queued there.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import analytics.AnalyticsSdk;
import app.exec.AppExecutors;
import com.common.activity.FeedbackActivity;
import com.common.game.GameActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import water.color.sort.puzzle.games.R;

import server.ConfigServer;
import server.GameServers;
import support.AppTest;

public class AppShortcutProviderTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> shortcutIds() throws InterruptedException {
        // Busy-waits until the executor's completed count catches up with its submitted task
        // count.
        while (AppExecutors.executor.getCompletedTaskCount() < AppExecutors.executor.getTaskCount()) {
            Thread.sleep(10);
        }
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ids.add(info.getId());
        }
        return ids;
    }

    private static Map<?, ?> lastShortcutEvent() {
        // Keeps the last match, so each call sees the most recent shortcut action; a
        // NullPointerException is thrown if none was recorded.
        Object[] last = null;
        for (Object[] event : AnalyticsSdk.events) {
            if ("app_shortcut".equals(event[0])) {
                last = event;
            }
        }
        return (Map<?, ?>) last[1];
    }

    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
        ConfigServer.install();
    }

    @After
    public void dropParam() {
        // Removed so later test classes start without this param.
        ConfigServer.params.remove("enable_shortcut");
    }

    /** The app starts again with the online param given; its game starts once the param has arrived. */
    private List<String> shortcutsWith(String enable) throws Exception {
        ConfigServer.params.put("enable_shortcut", enable);
        restartApp();
        // The config is awaited before the activity is created, so the shortcut setup sees the new
        // param.
        awaitConfig();
        Robolectric.buildActivity(GameActivity.class).setup();
        return shortcutIds();
    }

    @Test
    public void shortcutsFollowTheOnlineParam() throws Exception {
        // The ids are compared as an ordered list: feedback first, then retention.
        assertEquals(Arrays.asList("sc_feedback", "sc_retention"), shortcutsWith("1"));
        // Turning the param off removes the shortcuts published by the previous start.
        assertEquals(0, shortcutsWith("0").size());
    }

    @Test
    public void shortcutLaunchReportsRetentionOrOpensFeedback() {
        // A freshly built activity launched with the retention action is reported with type
        // "cold".
        Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class).putExtra("ShortcutAction", "retention")).setup();
        assertEquals("retention", lastShortcutEvent().get("action"));
        assertEquals("cold", lastShortcutEvent().get("type"));

        Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class).putExtra("ShortcutAction", "feedback")).setup();
        // The feedback action starts FeedbackActivity; since it is started from the application
        // context, FLAG_ACTIVITY_NEW_TASK must be set.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertTrue("started from the app's context", (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        assertEquals("feedback", lastShortcutEvent().get("action"));
        // Submitting feedback reports one more action, still with the launch's type.
        feedback.findViewById(R.id.feedback_submit).performClick();
        assertEquals("submit_feedback", lastShortcutEvent().get("action"));
        assertEquals("cold", lastShortcutEvent().get("type"));
    }
}
