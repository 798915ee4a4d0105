package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.game.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import support.AppTest;

public class GameCallbackTest extends AppTest {
    private ActivityController<GameActivity> game;

    @Before
    public void startGame() {
        GameActivity.received.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Waits for the GL thread, then gives the map last sent under the id. */
    private static HashMap<?, ?> lastSent(String id) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (int j = GameActivity.received.size() - 1; j >= 0; j--) {
                Object[] call = GameActivity.received.get(j);
                if (id.equals(call[0])) {
                    return (HashMap<?, ?>) call[1];
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing sent under " + id);
    }

    @Test
    public void cocosGameGetsReportsOnTheGlThread() throws Exception {
        GameCallbackHandler handler = GameCallbackHandler.getInstance();
        assertTrue(handler instanceof GameCallbackImpl);
        handler.reportOnlineParamLoadState(1);
        assertEquals(1, lastSent("83").get("code"));
    }

    @Test
    public void defaultVariantSendsAtOnce() throws Exception {
        DefaultGameCallback handler = new DefaultGameCallback();
        handler.initSdk();
        handler.reportOnlineParamLoadState(2);
        assertEquals(2, lastSent("83").get("code"));
        assertEquals("85", GameActivity.received.get(GameActivity.received.size() - 2)[0]);
    }

    @Test
    public void gettersParseTheGamesAnswer() {
        GameActivity.answers.put("103", "12");
        GameActivity.answers.put("101", "1");
        GameActivity.answers.put("105", "x");
        GameCallbackHandler handler = GameCallbackHandler.getInstance();
        assertEquals(12, handler.getState());
        assertTrue(handler.isReady());
        assertEquals(0, handler.getFailureCount());
    }

    @Test
    public void foregroundAndBackgroundReachTheGame() throws Exception {
        lastSent("87");
        game.pause().stop();
        lastSent("88");
    }
}
