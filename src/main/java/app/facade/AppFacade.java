/*
 * Registers one implementation for each of twelve provider interfaces with the ServiceLocator,
 * keyed by the interface class, and then starts Bugly through the locator. Other code looks a
 * provider up by its interface, so this must run before any such lookup.
 */
package app.facade;

import android.app.Application;

import app.facade.impl.BanhaoProviderImpl;
import app.facade.impl.GameLogCollectProviderImpl;
import app.facade.impl.GdprProviderImpl;
import app.facade.impl.NotificationProviderImpl;
import app.facade.impl.PrivacyProviderImpl;
import app.facade.impl.QRCodeProviderImpl;
import app.provider.AnnouncementProviderImpl;
import app.provider.AppShortcutProvider;
import app.provider.AppsFlyerAdapter;
import app.provider.BuglyApmProvider;
import app.sensitive.SensitiveWordProviderImpl;
import app.sensitive.ShareProviderImpl;

import com.common.route.announcement.AnnouncementProvider;
import com.common.route.banhao.BanhaoProvider;
import com.common.route.log.GameLogCollectProvider;
import com.common.route.notification.NotificationProvider;
import com.common.route.privacy.GDPRProvider;
import com.common.route.privacy.PrivacyBaseProvider;
import com.common.route.qrcode.QRCodeProvider;
import com.common.route.sensitiveword.SensitiveWordProvider;
import com.common.route.share.ShareProvider;
import com.common.route.shortcut.ShortcutProvider;
import com.common.route.statistic.af.AppsFlyerProvider;
import com.common.route.statistic.bugly.BuglyProvider;

import router.ServiceLocator;

/** The one place where the app registers its providers with the service locator. */
public class AppFacade {
    public static void init(Application application) {
        ServiceLocator locator = ServiceLocator.getInstance();
        // The key is the interface class, so callers depend only on the interface, and a different
        // implementation can be swapped in on this one line.
        locator.register(SensitiveWordProvider.class, new SensitiveWordProviderImpl());
        locator.register(ShareProvider.class, new ShareProviderImpl());
        locator.register(QRCodeProvider.class, new QRCodeProviderImpl());
        locator.register(NotificationProvider.class, new NotificationProviderImpl());
        locator.register(BanhaoProvider.class, new BanhaoProviderImpl());
        locator.register(GameLogCollectProvider.class, new GameLogCollectProviderImpl());
        locator.register(PrivacyBaseProvider.class, new PrivacyProviderImpl());
        locator.register(GDPRProvider.class, new GdprProviderImpl());
        locator.register(AppsFlyerProvider.class, new AppsFlyerAdapter());
        locator.register(ShortcutProvider.class, new AppShortcutProvider());
        locator.register(AnnouncementProvider.class, new AnnouncementProviderImpl());
        // The lookup on the next line needs this registration to come first.
        locator.register(BuglyProvider.class, new BuglyApmProvider());
        // The Application is passed here only; no other provider receives it at registration.
        locator.getProvider(BuglyProvider.class).initBugly(application);
    }
}
