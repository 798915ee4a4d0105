package support;

import com.common.common.UserApp;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import onlineconfig.OnlineConfigHelper;

/**
 * Base of the app's Robolectric tests. Robolectric makes a new Application for each test but keeps
 * static fields, so each test's Application (TestUserApp) first forgets the app's singletons, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Class name, then the static fields that hold its state. */
    private static final String[][] SINGLETONS = {
            {"com.common.common.UserAppHelper", "instance"}, {"com.common.common.utils.ActivityStackUtils", "instance"},
            {"com.common.common.utils.AppIdentityUtils", "instance"}, {"com.common.common.utils.AppLaunchTracker", "instance"},
            {"com.common.common.utils.ChannelUtil", "instance"}, {"com.common.common.utils.GamePrefsStore", "instance"},
            {"com.common.common.utils.LaunchInfoHelper", "instance", "firstLaunchFlag", "firstLaunchTime"},
            {"com.common.common.utils.ToastUtils", "instance"},
            {"app.provider.AppsFlyerProvider2", "instance"}, {"com.appsflyer.AppsFlyerLib", "instance"},
            {"onlineconfig.OnlineConfigHelper", "instance"},
    };

    /** Runs before each Application is made (registered in META-INF/services), for the start too. */
    public static class PaceFrames implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            // Frames come as the clock moves, so idling the main looper ends while the app watches frames.
            ShadowChoreographer.setPaused(true);
        }
    }

    /** Forgets the singletons; what they stored in preferences stays. */
    public static void restart() throws Exception {
        for (String[] singleton : SINGLETONS) {
            for (int i = 1; i < singleton.length; i++) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** The app starts again, as a new process would: its start syncs anew with what it stored. */
    public static void restartApp() throws Exception {
        restart();
        ((UserApp) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** Runs the main thread until the app's online params have arrived (the network is real). */
    public static void awaitConfig() throws InterruptedException {
        for (int i = 0; i < 500 && !OnlineConfigHelper.isConfigLoaded(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
