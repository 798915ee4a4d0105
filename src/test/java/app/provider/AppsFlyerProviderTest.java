/*
 * Tests the AppsFlyer provider, reading what it sent from the recorded sent list of AppsFlyerLib,
 * each entry an event name with its values. A normal start sends the session with a customer user
 * id and sets the data collection flag. Revenue is scaled by the ads revenue proportion, and level
 * and day-start events are sent once each. When initSDK is called with true, nothing is sent at
 * first: under the zh-rCN locale the hold ends by itself after a few minutes, and otherwise it
 * ends on manualStartLogSession, after which the session and held events go out.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adv.core.AdsConstant;
import com.appsflyer.AppsFlyerLib;
import com.common.common.utils.GamePrefsStore;
import com.common.route.statistic.af.AppsFlyerProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import support.AppTest;

public class AppsFlyerProviderTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static AppsFlyerProvider provider() {
        return router.ServiceLocator.getInstance().getProvider(AppsFlyerProvider.class);
    }

    private static Map<?, ?> sent(String name) {
        // Returns the values of the first recorded event with that name, or null if there is none.
        for (Object[] event : AppsFlyerLib.getInstance().sent) {
            if (name.equals(event[0])) {
                return (Map<?, ?>) event[1];
            }
        }
        return null;
    }

    private static long count(String name) {
        return AppsFlyerLib.getInstance().sent.stream().filter(e -> name.equals(e[0])).count();
    }

    private void firstPlayedDaysAgo(int days) {
        // Stores the first play time in seconds, days * 86400 back; for example, 2 days is 172800
        // s, and the next day-start call then reports day_3_start.
        GamePrefsStore.getInstance(app).putInt2("user_firstPlayTime", (int) (System.currentTimeMillis() / 1000) - days * 86400);
    }

    @Test
    public void startWithoutDelaySendsSessionConsentAndEvents() {
        assertNotNull(sent("af_session").get("customer_user_id"));
        assertTrue(AppsFlyerLib.getInstance().tcfDataCollection);
        provider().onEvent(app, "first_win");
        // A plain event is recorded with one value, 1, under the empty key.
        assertEquals(1, sent("first_win").get(""));
        // A proportion of 0.5 halves the 10 to an af_revenue of 5; the finally block puts back "1"
        // so other tests are not affected.
        AdsConstant.revenue_proportion = "0.5";
        try {
            provider().onEventRevenue(app, 10f, "gems_100", "USD", "monthly");
        } finally {
            AdsConstant.revenue_proportion = "1";
        }
        Map<?, ?> revenue = sent("in_app_purchase");
        assertEquals(5f, (Float) revenue.get("af_revenue"), 0.001f);
        assertEquals("gems_100", revenue.get("af_content_id"));
        assertEquals("USD", revenue.get("af_currency"));
        provider().onEventOnLineTimeNum(5);
        // An online time count of 5 sends af_level_achieved with af_level 5 and one time_level_5
        // event.
        assertEquals(5, sent("af_level_achieved").get("af_level"));
        assertEquals(1, count("time_level_5"));
    }

    @Test
    public void dayStartIsSentOncePerDay() {
        // day_1_start was sent by the start; a second call on the same day sends nothing more.
        assertEquals(1, count("day_1_start"));
        provider().onEventNextDayStart(app);
        assertEquals(1, count("day_1_start"));
        firstPlayedDaysAgo(2);
        provider().onEventNextDayStart(app);
        assertEquals(1, count("day_3_start"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void delayInChinaEndsByItselfAndSendsWhatWasHeld() throws Exception {
        // The app is restarted and initSDK is called again with true, so the session is held from
        // the start.
        restart();
        firstPlayedDaysAgo(2);
        provider().initSDK((android.app.Application) app, true);
        provider().onEventNextDayStart(app);
        provider().onEventOnLineTimeNum(2);
        assertNull(sent("af_session"));
        assertEquals(0, count("af_level_achieved"));
        // Four minutes of looper time ends the hold with no call from the test, and the session
        // and day_3_start go out then; the level call made during the hold left no
        // af_level_achieved, and the call after it sends one.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertNotNull(sent("af_session"));
        assertEquals(1, count("day_3_start"));
        provider().onEventOnLineTimeNum(2);
        assertEquals(1, count("af_level_achieved"));
    }

    @Test
    public void delayAbroadEndsWhenAskedAndPassesConsent() throws Exception {
        restart();
        provider().initSDK((android.app.Application) app, true);
        assertNull(sent("af_session"));
        // The data collection flag stays false while the session is held and becomes true once
        // manualStartLogSession ends the hold.
        assertFalse(AppsFlyerLib.getInstance().tcfDataCollection);
        provider().manualStartLogSession();
        assertNotNull(sent("af_session"));
        assertTrue(AppsFlyerLib.getInstance().tcfDataCollection);
    }
}
