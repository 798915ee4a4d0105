package app.facade;

import android.app.Application;

import app.provider.AppShortcutProvider;
import app.provider.AppsFlyerAdapter;
import com.common.route.shortcut.ShortcutProvider;
import com.common.route.statistic.af.AppsFlyerProvider;

/** The one place where the app registers its providers with the service locator. */
public class AppFacade {
    public static void init(Application application) {
        router.ServiceLocator.getInstance().register(AppsFlyerProvider.class, new AppsFlyerAdapter());
        router.ServiceLocator.getInstance().register(ShortcutProvider.class, new AppShortcutProvider());
    }
}
