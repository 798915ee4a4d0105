/*
 * Checks the online-config sync that the app's start runs against ConfigServer: params reach
 * listeners and the game, are stored encrypted and read back after a restart, and failed requests
 * are retried and then given up. A/B callbacks are posted and dropped from the pending list once
 * sent, and the server clock advances with the local one. The server params set in class setup are
 * shared by every test, and each test first clears the failure flag, the recorded callbacks, the
 * game messages and the analytics events. waitFor drives the Robolectric main looper while real
 * network replies arrive.
 */
package app.onlineconfig;

import android.content.Context;

import com.common.common.AppVersionUtils;
import com.common.game.GameActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import analytics.AnalyticsSdk;
import onlineconfig.OnlineConfigHelper;
import server.ConfigServer;
import server.GameServers;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's start syncs with the config server stand-in (ConfigServer), which serves these params and A/B events. */
public class OnlineConfigTest extends AppTest {
    private static final String AB_DATA = "{\"exp\":\"b\"}";

    @BeforeClass
    public static void startServer() throws Exception {
        GameServers.start();
        ConfigServer.install();
        ConfigServer.params.put("enable_shortcut", "1");
        ConfigServer.abValues.put("level_5", AB_DATA);
    }

    @Before
    public void forgetRecords() {
        // Tests that turn failure on leave it set; clearing it here keeps the next test's sync
        // working.
        ConfigServer.failing = false;
        ConfigServer.callbacks.clear();
        GameActivity.received.clear();
        AnalyticsSdk.events.clear();
    }

    /** Runs the main thread, moving the clock by stepMs each round, until done (the network is real). */
    private static void waitFor(BooleanSupplier done, long stepMs) throws InterruptedException {
        // At most 500 rounds; each round idles at least 20 ms of looper time and sleeps 20 ms of
        // real time, so a stepMs of 5_000 can move the clock about 2500 s while waiting about ten
        // seconds of real time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            ShadowLooper.idleMainLooper(Math.max(stepMs, 20), TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Matches recorded game messages whose first element is "83" and whose map holds the given
     * code; the tests expect 1 after a fresh sync, 2 after an unchanged reply and 0 after giving
     * up.
     */
    private static boolean gameGot(int code) {
        return GameActivity.received.stream().anyMatch(r -> "83".equals(r[0]) && ((Map<?, ?>) r[1]).get("code").equals(code));
    }

    @Test
    public void syncStoresParamsAndTellsListenersAndGame() throws Exception {
        AtomicInteger told = new AtomicInteger();
        OnlineConfigHelper.addConfigSuccessListener(told::incrementAndGet);
        Robolectric.buildActivity(GameActivity.class).setup();
        // Both are awaited because the listener and the game are told separately.
        waitFor(() -> told.get() > 0 && gameGot(1), 0);
        assertEquals("1", AppVersionUtils.getOnlineConfigParams("enable_shortcut"));
        assertTrue(OnlineConfigHelper.isConfigLoaded());
        // A listener added before the start is called exactly once for the sync.
        assertEquals(1, told.get());
    }

    @Test
    public void paramsAreStoredEncryptedAndReadBackAfterRestart() throws Exception {
        waitFor(OnlineConfigHelper::isConfigLoaded, 0);
        // restart() reloads the app, so the value is read from storage rather than from memory.
        restart();
        assertEquals("1", OnlineConfigHelper.getConfig("enable_shortcut"));
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("onlineSp2", Context.MODE_PRIVATE)
                .getString(OnlineConfigCache.K_PARAMS_V2, "");
        // The stored text must be non-empty and must not hold the param name in plain text; on
        // failure, the assertion message shows what was stored.
        assertFalse(stored, stored.isEmpty() || stored.contains("enable_shortcut"));
    }

    @Test
    public void sameReplyKeepsTheParams() throws Exception {
        waitFor(OnlineConfigHelper::isConfigLoaded, 0);
        // A second start syncs again, and the reply equals the stored params; the game gets code 2
        // and the value stays.
        restartApp();
        Robolectric.buildActivity(GameActivity.class).setup();
        waitFor(() -> gameGot(2), 0);
        assertEquals("1", OnlineConfigHelper.getConfig("enable_shortcut"));
    }

    @Test
    public void failingServerIsRetriedThenGivenUp() throws Exception {
        ConfigServer.failing = true;
        restartApp();
        AtomicInteger told = new AtomicInteger();
        OnlineConfigHelper.addConfigSuccessListener(told::incrementAndGet);
        Robolectric.buildActivity(GameActivity.class).setup();
        // A step of 5 s moves the clock through the retry delays quickly until the game is told
        // code 0.
        waitFor(() -> gameGot(0), 5_000);
        // Giving up is also reported as an analytics event whose parameters have result "failed".
        assertTrue(AnalyticsSdk.events.stream().anyMatch(e -> e[1] instanceof Map && "failed".equals(((Map<?, ?>) e[1]).get("result"))));
        assertEquals(0, told.get());
        assertFalse(OnlineConfigHelper.isConfigLoaded());
    }

    @Test
    public void serverBackWithinTheRetriesIsSyncedWithoutGivingUp() throws Exception {
        ConfigServer.failing = true;
        restartApp();
        Robolectric.buildActivity(GameActivity.class).setup();
        // Twenty seconds of looper time lets some retries fail before the server recovers.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        ConfigServer.failing = false;
        waitFor(() -> gameGot(1), 5_000);
        // No code 0 was ever sent, so the retries had not run out when the server came back.
        assertFalse(gameGot(0));
        assertTrue("the success event counts the retries", AnalyticsSdk.events.stream().map(e -> e[1]).anyMatch(p -> p instanceof Map
                && "success".equals(((Map<?, ?>) p).get("result")) && (Integer) ((Map<?, ?>) p).get("count") > 0));
    }

    @Test
    public void abEventCallbackIsSentAndRemovedOnSuccess() throws Exception {
        // The A/B value served for level_5 is first posted back as a callback and must then leave
        // the stored A/B entries.
        waitFor(() -> ConfigServer.callbacks.contains(AB_DATA), 0);
        waitFor(() -> {
            // A new cache is built each round so the check reads what is persisted; getParamsMap
            // is called before the A/B and retry getters, in this block and below, so the stored
            // entries are loaded.
            OnlineConfigCache stored = new OnlineConfigCache();
            stored.getParamsMap();
            return !stored.getAllAb().containsKey("level_5");
        }, 0);

        OnlineConfigCache cache = new OnlineConfigCache();
        JsonObject events = new JsonObject();
        events.addProperty("level_7", AB_DATA);
        events.addProperty("level_9", AB_DATA);
        // Two events are saved by hand: level_7 gets retry count 0 and is then removed as sent,
        // while level_9 gets count 1 and stays pending.
        cache.saveAbParams(events);
        cache.getParamsMap();
        cache.setRetryCount("level_7", "0");
        cache.setRetryCount("level_9", "1");
        cache.removeRetry("level_7", true);
        // A fresh cache reading storage again shows that removeRetry was persisted.
        OnlineConfigCache next = new OnlineConfigCache();
        next.getParamsMap();
        assertEquals("only the unsent event is pending", Collections.singletonList("level_9"), next.getRetryKeys());
    }

    @Test
    public void serverClockFollowsTheReplyTime() throws Exception {
        OnlineConfigCache cache = new OnlineConfigCache();
        // After 60 s of looper time, the current server time is the saved reply time plus 60_000
        // ms.
        cache.saveServerTime(new JsonPrimitive(1_700_000_000_000L));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(1_700_000_060_000L, cache.getServerTimeNow());
    }
}
