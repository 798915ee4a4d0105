/*
 * Robolectric tests of the diffuser cool-down config, the shared executor and main handler, the
 * pay-funnel timing events, and MD5. The Params shadow replaces OnlineConfigHelper.getConfig with
 * a map lookup, so a test sets online params by putting keys in the map. clearParams empties the
 * map after each test so values do not carry over.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import analytics.AnalyticsSdk;
import app.diffuser.DiffuserConfig;
import app.diffuser.DiffuserConfigs;
import app.exec.AppExecutors;
import app.pay.Md5Util;
import app.pay.PayPerformanceTracker;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import onlineconfig.OnlineConfigHelper;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import support.AppTest;

/** The small pieces: cool-down config, executors, pay-funnel timing, MD5. */
@Config(shadows = SmallPiecesTest.Params.class, instrumentedPackages = "onlineconfig")
public class SmallPiecesTest extends AppTest {
    /** Online params as the code reads them (OnlineConfigHelper.getConfig). */
    @Implements(OnlineConfigHelper.class)
    public static class Params {
        /**
         * Static, so every test in the class shares it until clearParams runs.
         */
        static final Map<String, String> values = new HashMap<>();

        @Implementation
        protected static String getConfig(String key) {
            // A missing key reads as "", the same as an absent online param.
            return values.getOrDefault(key, "");
        }
    }

    @After
    public void clearParams() {
        Params.values.clear();
    }

    @Test
    public void diffuserConfig_defaultsMergedJsonSwitchAndBackTime() {
        // With no params set, the defaults apply: four install-day entries, eight actions, the
        // switch off, and 20000 ms to return to the app.
        DiffuserConfig config = DiffuserConfigs.getDiffuserConfig();
        assertEquals(4, config.installDays.size());
        assertEquals(8, config.actions.size());
        assertFalse(DiffuserConfigs.isDiffuserSwitchOn());
        assertEquals(20000, DiffuserConfigs.getBackAppTimeMillis());

        // The JSON overrides levelLimit and the action list. Fields it leaves out keep their
        // defaults, as the later asserts on installDays, cdTimes and decayRate check.
        // back_app_time "5" reads as seconds, which gives 5000 ms.
        Params.values.put("ad_insert_diffuser", "{\"levelLimit\":3,\"action\":[{\"type\":1,\"score\":7}]}");
        Params.values.put("ad_insert_diffuser_switch", "1");
        Params.values.put("back_app_time", "5");
        config = DiffuserConfigs.getDiffuserConfig();
        assertEquals(3, config.levelLimit);
        assertEquals(7, config.actions.get(0).score);
        assertEquals(1, config.actions.size());
        assertEquals(4, config.installDays.size());
        assertEquals(6, config.cdTimes.size());
        assertEquals(0.8, config.decayRate, 0);
        assertTrue(DiffuserConfigs.isDiffuserSwitchOn());
        assertEquals(5000, DiffuserConfigs.getBackAppTimeMillis());

        // Unparsable JSON falls back to the very default config instance. A zero back_app_time
        // falls back to 20000 ms.
        Params.values.put("ad_insert_diffuser", "not json");
        Params.values.put("back_app_time", "0");
        assertSame(DiffuserConfigs.getDefaultDiffuserConfig(), DiffuserConfigs.getDiffuserConfig());
        assertEquals(20000, DiffuserConfigs.getBackAppTimeMillis());
    }

    @Test
    public void executors_runInBackgroundAndOnMain_fullQueueDropsSilently() throws Exception {
        // Each task blocks on this latch, so tasks keep their threads and the pool fills up.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger ran = new AtomicInteger();
        String[] thread = new String[1];
        Runnable task = () -> {
            thread[0] = Thread.currentThread().getName();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            ran.incrementAndGet();
        };
        for (int i = 1; i <= 8; i++) { // 2 threads and 5 queued hold 7; the 8th is dropped
            AppExecutors.executor.execute(task);
            // Waits until min(i, 7) tasks are active or queued before the next submit, so the 8th
            // task meets a full pool and must be dropped without an exception.
            while (AppExecutors.executor.getActiveCount() + AppExecutors.executor.getQueue().size() < Math.min(i, 7)) {
                Thread.sleep(1);
            }
        }
        release.countDown();
        // After the release, waits for the pool to drain before counting runs.
        while (AppExecutors.executor.getActiveCount() + AppExecutors.executor.getQueue().size() > 0) {
            Thread.sleep(1);
        }
        assertEquals(7, ran.get());
        // Only the last runner's thread name is kept, which is enough to check the pool's thread
        // naming.
        assertTrue(thread[0].startsWith("ConcurrencyUtil#"));

        boolean[] onMain = new boolean[1];
        AppExecutors.mainHandler.post(() -> onMain[0] = Looper.myLooper() == Looper.getMainLooper());
        // Robolectric's paused main looper runs posted work only when it is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(onMain[0]);
    }

    @Test
    public void payFunnel_sendsStepDuration_nothingWhenDisabled() throws Exception {
        AnalyticsSdk.events.clear();
        PayPerformanceTracker.beginPaySession();
        // The 5 ms sleep between begin and report makes _duration_ms at least 5.
        Thread.sleep(5);
        PayPerformanceTracker.reportBeforePay(false, "", "no_net");
        assertEquals(1, payEvents());
        Map<?, ?> event = (Map<?, ?>) AnalyticsSdk.events.stream().filter(e -> "pay_performance".equals(e[0])).findFirst().get()[1];
        assertEquals("before_pay", event.get("action"));
        assertTrue((Long) event.get("_duration_ms") >= 5);
        assertEquals("no_net", event.get("fail_scene"));

        // as read at start with enable_pay_performance = 0
        java.lang.reflect.Field enabled = PayPerformanceTracker.class.getDeclaredField("performanceEnabled");
        // Sets the private static flag directly. The finally block restores it, so later tests see
        // the tracker enabled.
        enabled.setAccessible(true);
        enabled.set(null, false);
        try {
            PayPerformanceTracker.beginPaySession();
            Thread.sleep(5);
            PayPerformanceTracker.reportBeforePay(true, "", null);
            // The count stays at one, so the disabled tracker sent no event.
            assertEquals(1, payEvents());
        } finally {
            enabled.set(null, true);
        }
    }

    private static long payEvents() {
        // Counts only pay_performance events, so other analytics events do not disturb the
        // asserts.
        return AnalyticsSdk.events.stream().filter(e -> "pay_performance".equals(e[0])).count();
    }

    @Test
    public void md5Hex() {
        // Compares against a fixed lowercase hex digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Hex("abc".getBytes()));
    }
}
