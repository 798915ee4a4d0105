/*
 * Tests the announcement provider against the local announcement and config servers. The
 * enable_announcement online param decides whether announcements are requested at all, a start
 * that reaches the first scene shows a fetched text announcement according to its frequency rule,
 * and canShowAnnouncement follows the always and daily rules. An image announcement shows the
 * downloaded picture. Before each test, startGame resets the server's request counter and content,
 * builds a game activity and takes the registered provider from the service locator. fetch and
 * idle run the main looper in small steps while real network replies arrive.
 */
package app.provider;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import announcementdialog.ImageAnnouncementDialog;
import announcementnet.AnnouncementRequest;
import announcementnet.RequestCallback;

import com.common.common.UserAppHelper;
import com.common.common.announcement.net.AnnouncementGetInfoResponse;
import com.common.game.GameActivity;
import com.common.route.announcement.AnnouncementProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import onlineconfig.OnlineConfigHelper;
import router.ServiceLocator;
import server.AnnouncementServer;
import server.ConfigServer;
import server.GameServers;
import support.AppTest;
import water.color.sort.puzzle.games.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AnnouncementProviderImplTest extends AppTest {
    /**
     * Set in startGame for each test from the provider registered with the service locator.
     */
    private AnnouncementProviderImpl provider;

    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
        AnnouncementServer.install();
        ConfigServer.install();
    }

    @After
    public void disableAnnouncements() {
        // Removed after each test so the value set by startWithAnnouncements does not reach later
        // tests.
        ConfigServer.params.remove("enable_announcement");
    }

    /** The app starts again with the online param given, and its game reaches the first scene. */
    private static void startWithAnnouncements(String enable) throws Exception {
        // The param is put before restartApp so the new start syncs it; the 500 ms idle after the
        // config arrives gives the first scene time to request and show the announcement.
        ConfigServer.params.put("enable_announcement", enable);
        restartApp();
        Robolectric.buildActivity(GameActivity.class).setup();
        awaitConfig();
        idle(500);
    }

    @Before
    public void startGame() {
        // requests counts the server's announcement requests; resetting it makes each test count
        // only its own.
        AnnouncementServer.requests.set(0);
        AnnouncementServer.announcement = null;
        Robolectric.buildActivity(GameActivity.class).setup();
        provider = (AnnouncementProviderImpl) ServiceLocator.getInstance().getProvider(AnnouncementProvider.class);
    }

    private static void idle(long millis) throws InterruptedException {
        // The loop ends on real wall time, not the shadow clock; each round idles 20 ms of looper
        // time but sleeps only 10 ms, so the looper clock can run ahead of real time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Publishes the announcement and fetches it as the provider does. */
    private static AnnouncementGetInfoResponse fetch(String announcement) throws InterruptedException {
        AnnouncementServer.announcement = announcement;
        AtomicReference<AnnouncementGetInfoResponse> got = new AtomicReference<>();
        AnnouncementRequest.requestAnnouncementInfo(UserAppHelper.getApplication(), new RequestCallback<AnnouncementGetInfoResponse>() {
            public void onSuccess(AnnouncementGetInfoResponse response) {
                got.set(response);
            }

            public void onFailed(String code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        // Up to 500 rounds of idle(10); a null result means no reply arrived.
        for (int i = 0; i < 500 && got.get() == null; i++) {
            idle(10);
        }
        return got.get();
    }

    @Test
    public void firstSceneShowsTheAnnouncementOnceWhereItsRuleSaysSo() throws Exception {
        AnnouncementServer.announcement = "{\"id\":7,\"announcementFrequencyType\":2,\"announcementType\":1,"
                + "\"title\":\"New levels\",\"content\":\"50 levels added\"}";
        startWithAnnouncements("1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title view shows the announcement's title.
        assertEquals("New levels", ((TextView) dialog.findViewById(R.id.announcement_title)).getText().toString());
        dialog.dismiss();
        Robolectric.buildActivity(GameActivity.class).setup();
        idle(500);
        // At least two requests show that the second activity asked again, yet no dialog is
        // showing, so this announcement is not shown a second time.
        assertTrue(AnnouncementServer.requests.get() >= 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void alwaysAndDailyFrequencies() throws Exception {
        AnnouncementGetInfoResponse always = fetch("{\"id\":1,\"announcementFrequencyType\":1,\"announcementType\":1}");
        // After being shown, the announcement fetched as always (frequency type 1) can still be
        // shown; the daily one (type 3) is blocked until a day passes.
        provider.showAnnouncementDialog(always);
        assertTrue(provider.canShowAnnouncement(always));
        AnnouncementGetInfoResponse daily = fetch("{\"id\":3,\"announcementFrequencyType\":3,\"announcementType\":1}");
        // the app's clock is the real one, DateUtils' is Robolectric's: set Robolectric's to now
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        provider.showAnnouncementDialog(daily);
        assertFalse(provider.canShowAnnouncement(daily));
        // One day later, the daily announcement can be shown again.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertTrue(provider.canShowAnnouncement(daily));
    }

    @Test
    public void imageAnnouncementShowsTheDownloadedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Serves a real 3x2 PNG under /img/9.png, the path both picture URLs of the announcement
        // end in.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        AnnouncementServer.pictures.put("/img/9.png", png.toByteArray());
        String url = "https://announcement.example:8642/img/9.png";
        provider.showAnnouncementDialog(fetch("{\"id\":9,\"announcementFrequencyType\":1,\"announcementType\":2,"
                + "\"announcementImgDTO\":{\"verticalScreenPicture\":\"" + url + "\",\"horizontalScreenPicture\":\"" + url + "\"}}"));
        // A second of idling lets the picture download and the dialog show.
        idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageAnnouncementDialog && dialog.isShowing());
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.announcement_image)).getDrawable();
        // The 3x2 size shows the dialog's bitmap is the served image.
        assertEquals("3x2", picture.getBitmap().getWidth() + "x" + picture.getBitmap().getHeight());
    }

    @Test
    public void disabledAnnouncementsAreNotRequested() throws Exception {
        AnnouncementServer.announcement = "{\"id\":2,\"announcementFrequencyType\":1,\"announcementType\":1}";
        // With "0", the config still loads, but the server gets no request and no dialog was ever
        // created.
        startWithAnnouncements("0");
        assertTrue(OnlineConfigHelper.isConfigLoaded());
        assertEquals(0, AnnouncementServer.requests.get());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
