package app.facade;

import android.app.Application;

import com.common.route.statistic.bugly.BuglyProvider;

import app.provider.BuglyApmProvider;
import router.ServiceLocator;

/** The one place where the app registers its providers with the service locator. */
public class AppFacade {
    public static void init(Application application) {
        ServiceLocator.getInstance().register(BuglyProvider.class, new BuglyApmProvider());
        ServiceLocator.getInstance().getProvider(BuglyProvider.class).initBugly(application);
    }
}
