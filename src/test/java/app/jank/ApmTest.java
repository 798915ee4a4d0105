/*
 * Drives the app's performance monitoring under Robolectric and checks its reports: a long
 * main-thread message becomes a jank event with a stack and an uploaded log, and drawn frames with
 * a hang become a fluency summary. Uncaught thread exceptions and game-reported exceptions become
 * crash events plus an analytics app_exception record. Class setup starts the local servers and
 * puts sampling params on the config server, and each test then restarts the app so it starts with
 * those params. Monitors live in statics, so the monitors and recorded events are cleared around
 * every test. The helpers poll for events and uploads because reports are recorded asynchronously.
 */
package app.jank;

import android.os.Looper;
import android.view.ViewTreeObserver;

import com.common.apm.Apm;
import com.common.game.GameActivity;
import com.common.route.statistic.bugly.BuglyProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import analytics.AnalyticsSdk;
import router.ServiceLocator;
import server.ConfigServer;
import server.GameServers;
import server.OssServer;
import statistic.EventStatistics;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The APM as the app starts it (AppFacade registers BuglyApmProvider, which starts Apm), with the options
 * from the config server's params.
 */
public class ApmTest extends AppTest {
    /**
     * Exceptions received by the handler installed in start(), which the crash monitor keeps as
     * the handler it passes crashes on to; a concurrent list because entries arrive on the
     * crashing thread and are read on the test thread.
     */
    private static final List<Throwable> previousHandler = new CopyOnWriteArrayList<>();
    /**
     * Set by that handler: whether a crash_java event was already recorded when it ran, so the
     * test can check that the report is saved before the crash is passed on.
     */
    private static volatile boolean crashSavedFirst;

    @BeforeClass
    public static void start() throws Exception {
        GameServers.start();
        OssServer.install();
        ConfigServer.install();
        // The jank sampling of 150 is out of range on purpose; the first test expects the started
        // config to clamp it to 100.
        ConfigServer.params.put("APM_Jank_online", "{\"sampling\":\"150\"}");
        ConfigServer.params.put("APMReport_sampling", "{\"Error\":\"100\"}");
        // Drops monitors and events left by earlier test classes before this class installs its
        // own default handler.
        forgetApm();
        // Installed before any app restart in this class, so each crash monitor created later
        // finds this handler as the default and delegates to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crashSavedFirst = EventStatistics.events.stream().anyMatch(event -> event[0].equals("crash_java"));
            previousHandler.add(e);
        });
    }

    @AfterClass
    public static void dropParams() {
        // Removed so later test classes sharing the config server do not start with these sampling
        // options.
        ConfigServer.params.remove("APM_Jank_online");
        ConfigServer.params.remove("APMReport_sampling");
    }

    /** The app stores the server's params, then starts again with them, as its next run would. */
    @Before
    public void startAgainWithServerParams() throws Exception {
        // The params must be stored before the restart reads them; restarting earlier would start
        // the monitors with their defaults.
        awaitConfig();
        // The previous start's fluency monitor is still registered on the shared application;
        // unregistering it before sInstance is cleared keeps it from counting this test's
        // activities.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(FluencyMonitor.sInstance);
        // Restores the wrapped handler and drops the monitors from the earlier start, so
        // restartApp builds fresh ones that read the stored params.
        forgetApmAfter();
        restartApp();
    }

    /** Robolectric keeps statics: each test's app starts its own monitors. */
    @After
    public void forgetApmAfter() {
        // Puts back the handler the crash monitor wrapped, so the next start does not wrap a
        // monitor inside another monitor.
        Thread.setDefaultUncaughtExceptionHandler(JavaCrashMonitor.getInstance().defaultHandler);
        forgetApm();
    }

    private static void forgetApm() {
        // The jank monitor hooks into the main looper's message logging, so the printer is cleared
        // whenever a main looper exists.
        if (Looper.getMainLooper() != null) {
            Looper.getMainLooper().setMessageLogging(null);
        }
        JankMonitor.INSTANCE = null;
        FluencyMonitor.sInstance = null;
        JavaCrashMonitor.sInstance = null;
        EventStatistics.events.clear();
        AnalyticsSdk.events.clear();
        previousHandler.clear();
    }

    @Test
    public void longMainThreadMessageIsReportedAsJankWithItsStack() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(100, Apm.config.getJankSampling()); // 150 from the server, clamped
        // Feeds the looper's dispatch start and finish log lines by hand, as Looper's message
        // logging prints them around a message, so the time between the two lines is the message's
        // duration.
        JankMonitor.INSTANCE.looperLogger.println(">>>>> Dispatching to Handler (h) {1} null: 0");
        // Both clocks move: the shadow clock gives the 300 ms the event reports, and the real
        // sleep keeps the main thread inside busyMainThread while its stack is captured.
        busyMainThread();
        JankMonitor.INSTANCE.looperLogger.println("<<<<< Finished to Handler (h) {1} null");

        JSONObject jank = event("jank", "jank_detail");
        assertEquals(300, jank.getLong("jank_duration_ms"));
        assertTrue(jank.getString("error_thread_stack_trace").contains("busyMainThread"));
        // The same stack is uploaded to the OSS server under a path starting with
        // bugly/ApmLog/jank_.
        assertTrue(upload("bugly/ApmLog/jank_").contains("busyMainThread"));
    }

    private void busyMainThread() throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Thread.sleep(300);
    }

    @Test
    public void framesAndAHangGiveAFluencySummary() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // a frame attaches the window
        game.pause().resume(); // frames drawn after a pause and resume count once
        ViewTreeObserver observer = game.get().getWindow().getDecorView().getViewTreeObserver();
        // Five draws after the resume give rendered_frame_count 5; of the gaps 0, 16, 16, 50 and
        // 300 ms, only the 300 ms one is expected to count as a hang, giving hang_count 1 and a
        // maximum of 300.
        for (long gapMs : new long[]{0, 16, 16, 50, 300}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(gapMs));
            observer.dispatchOnDraw();
        }
        // The summary is awaited only after a further minute of clock time has passed with no
        // draws.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        JSONObject summary = event("jank", "fluency_summary");
        assertEquals(5, summary.getInt("rendered_frame_count"));
        assertEquals(1, summary.getInt("hang_count"));
        assertEquals(300, summary.getLong("max_hang_duration_ms"));
        JSONArray buckets = summary.getJSONArray("refresh_count_buckets");
        assertEquals("2 1 1", buckets.getLong(0) + " " + buckets.getLong(2) + " " + buckets.getLong(17));
    }

    @Test
    public void uncaughtExceptionIsReportedAndThePreviousHandlerStillRuns() throws Exception {
        // crashingThread joins the thread, so the whole handler chain has run by the time event()
        // starts polling.
        Thread thread = crashingThread();

        JSONObject crash = event("crash_java", null);
        assertTrue(crash.getString("error_thread_stack_trace").contains("IllegalStateException: boom"));
        // The report names the thread that threw, not the main thread.
        assertEquals(thread.getName(), crash.getString("otherThread"));
        // Java crashes are recorded in analytics with exception_type 0; the game exception test
        // expects 3.
        assertEquals(0, appException().get("exception_type"));
        assertEquals("boom", previousHandler.get(0).getMessage());
        assertTrue(crashSavedFirst);
    }

    @Test
    public void samplingFromOnlineParamsTurnsTheCrashReportOff() throws Exception {
        // What the provider sets from APMReport_sampling {"Javacrash":"0"}.
        JavaCrashMonitor.getInstance().config.setJavaCrashSampling(0);
        // With sampling 0 no event is recorded, yet the wrapped handler still receives the
        // exception exactly once.
        crashingThread();

        assertTrue(EventStatistics.events.isEmpty());
        assertEquals(1, previousHandler.size());
    }

    @Test
    public void gameExceptionIsReported() throws Exception {
        BuglyProvider bugly = ServiceLocator.getInstance().getProvider(BuglyProvider.class);
        // Only the end of the reported "boss" value is checked; the provider adds its own prefix
        // before ":dragon".
        bugly.setExceptionExtrasFromGameStatic("boss", "dragon");
        bugly.reportException(5, "LuaError", "nil value", "at level.lua:3", false);

        JSONObject error = event("u3d", null);
        assertEquals("LuaError", error.getString("error_name"));
        assertEquals("nil value", error.getString("error_msg"));
        assertTrue(error.getString("boss").endsWith(":dragon"));
        assertEquals(3, appException().get("exception_type"));
    }

    private static Thread crashingThread() throws InterruptedException {
        // The exception escapes run(), so the thread's default uncaught handler, which the app
        // replaced, handles it on this thread.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();
        return thread;
    }

    private static JSONObject event(String name, String subType) throws Exception {
        // Up to 100 rounds with a 50 ms sleep each, about five seconds; the sleep sits in the
        // update clause, so the first check runs at once.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (String[] event : EventStatistics.events) {
                // With a subType, the event's raw JSON string must contain it, for example
                // "jank_detail"; with null, the first event with that name matches.
                if (event[0].equals(name) && (subType == null || event[1].contains(subType))) {
                    return new JSONObject(event[1]);
                }
            }
        }
        throw new AssertionError("no event " + name + " " + subType);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> appException() {
        for (Object[] event : AnalyticsSdk.events) {
            if (event[0].equals("app_exception")) {
                // The second element of an app_exception record is its parameter map.
                return (HashMap<String, Object>) event[1];
            }
        }
        throw new AssertionError("no app_exception");
    }

    private static String upload(String prefix) throws InterruptedException {
        // Same polling as event(), over the paths of files stored on the OSS server.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (String path : OssServer.files.keySet()) {
                if (path.startsWith(prefix)) {
                    return OssServer.files.get(path);
                }
            }
        }
        throw new AssertionError("no upload " + prefix);
    }
}
