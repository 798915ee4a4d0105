package support;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's Robolectric tests. Robolectric makes a new Application for each test but keeps
 * static fields, so after each test the app's singletons are forgotten, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String[] SINGLETONS = {
            "com.common.common.UserAppHelper", "com.common.common.utils.ActivityStackUtils",
            "com.common.common.utils.AppIdentityUtils", "com.common.common.utils.AppLaunchTracker",
            "com.common.common.utils.ChannelUtil", "com.common.common.utils.GamePrefsStore",
            "com.common.common.utils.LaunchInfoHelper", "com.common.common.utils.ToastUtils",
            "onlineconfig.OnlineConfigHelper",
    };

    @After
    public void forgetSingletons() throws Exception {
        restart();
    }

    /** Forgets the singletons; what they stored in preferences stays. */
    protected static void restart() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
