/*
 * Tests how reports reach the game. They cover the shared GameCallbackHandler instance, the
 * DefaultGameCallback variant, getters that parse the game's answers, and the foreground (87) and
 * background (88) reports driven by the activity lifecycle. Each call the game receives is stored
 * in GameActivity.received as an array of id, map and thread name. The lastCall helpers poll that
 * list because delivery happens on another thread.
 */
package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.common.activity.FeedbackActivity;
import com.common.game.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import support.AppTest;

public class GameCallbackTest extends AppTest {
    /**
     * Rebuilt before each test. The lifecycle tests move it through pause and stop.
     */
    private ActivityController<GameActivity> game;

    @Before
    public void startGame() {
        GameActivity.received.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Waits for the GL thread, then gives the last call under the id: id, map, thread. */
    private static Object[] lastCall(String id) throws Exception {
        return lastCall(id, null);
    }

    /** As lastCall(id), for the last call whose map has this code (the app's own sync also reports 83). */
    private static Object[] lastCall(String id, Object code) throws Exception {
        // Up to 100 polls 20 ms apart, about two seconds, before failing.
        for (int i = 0; i < 100; i++) {
            // Scans from newest to oldest, so the latest matching call wins.
            for (int j = GameActivity.received.size() - 1; j >= 0; j--) {
                Object[] call = GameActivity.received.get(j);
                // A null code matches any map. Otherwise the map's code must equal the given one
                // under Object.equals.
                if (id.equals(call[0]) && (code == null || code.equals(((HashMap<?, ?>) call[1]).get("code")))) {
                    return call;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing sent under " + id);
    }

    private static HashMap<?, ?> lastSent(String id) throws Exception {
        return (HashMap<?, ?>) lastCall(id)[1];
    }

    @Test
    public void cocosGameGetsReportsOnTheGlThread() throws Exception {
        GameCallbackHandler handler = GameCallbackHandler.getInstance();
        assertTrue(handler instanceof GameCallbackImpl);
        handler.reportOnlineParamLoadState(1);
        // The third element is the name of the thread that delivered the call, which must be the
        // GL thread.
        assertEquals("GLThread", lastCall("83", 1)[2]);
    }

    @Test
    public void defaultVariantSendsAtOnce() throws Exception {
        DefaultGameCallback handler = new DefaultGameCallback();
        handler.reportAfterComment();
        handler.reportOnlineParamLoadState(2);
        // The default variant delivers at once, so 83 is the last call and the comment report, 85,
        // comes right before it.
        assertEquals(2, lastSent("83").get("code"));
        assertEquals("85", GameActivity.received.get(GameActivity.received.size() - 2)[0]);
    }

    @Test
    public void gettersParseTheGamesAnswer() {
        // Answers are keyed by callback id: 103 feeds the gold total, 101 the install flag and 105
        // the game id.
        GameActivity.answers.put("103", "12");
        GameActivity.answers.put("101", "1");
        GameActivity.answers.put("105", "x");
        GameCallbackHandler handler = GameCallbackHandler.getInstance();
        assertEquals(12, handler.getTotalUserGold());
        assertTrue(handler.isInstallVersion());
        // The non-numeric answer "x" parses to 0 instead of throwing.
        assertEquals(0, handler.getGameId());
    }

    @Test
    public void foregroundAndBackgroundReachTheGame() throws Exception {
        // Setting up the activity alone sends the foreground report. Pausing and stopping it sends
        // the background one.
        lastSent("87");
        game.pause().stop();
        lastSent("88");
    }

    @Test
    public void reportsReachTheGameUnderTheFeedbackScreen() throws Exception {
        game.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        // The shortcut extra makes the game start FeedbackActivity, which is picked up as the next
        // started activity.
        game = Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class).putExtra("ShortcutAction", "feedback")).setup();
        ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(app).getNextStartedActivity()).create().start();
        game.pause().stop();
        feedback.resume();
        // Cleared once the feedback screen has resumed, so only the reports that follow count.
        GameActivity.received.clear();
        // The app goes to the background and back while FeedbackActivity is on top, and the game
        // still gets 88 and then 87.
        feedback.pause().stop();
        lastCall("88");
        feedback.restart().resume();
        lastCall("87");
    }
}
