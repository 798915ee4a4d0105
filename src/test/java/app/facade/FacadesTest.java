/*
 * Robolectric tests of the app's facades against local fake servers. They cover sensitive-word
 * checks on chat text and images, sharing through ServiceLocator, QR code creation, delayed local
 * notifications, the licence-number toast, game log upload with feedback, the privacy policy, and
 * GDPR consent both inside and outside the consent region. Each test starts a fresh GameActivity
 * with an empty callback list. Results sent to the game are read with gameReceived, which runs the
 * main looper while it polls.
 */
package app.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import app.callback.GameCallbackHandler;
import app.privacy.GdprHelper;
import app.privacy.PrivacyHelper;

import com.common.common.UserAppHelper;
import com.common.game.GameActivity;
import com.common.route.share.ShareProvider;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

import router.ServiceLocator;
import server.GameServers;
import server.OssServer;
import server.SensitiveWordServer;
import support.AppTest;

public class FacadesTest extends AppTest {
    /**
     * The set-up activity, used as a Context and for activity-level shadows.
     */
    private Activity game;

    @BeforeClass
    public static void servers() throws Exception {
        GameServers.start();
        SensitiveWordServer.install();
        // One entry is a word and one is an image URL, so both the text check and the image check
        // can hit.
        SensitiveWordServer.words.add("idiot");
        SensitiveWordServer.words.add("https://img.example/rude.png");
        OssServer.install();
    }

    @Before
    public void startGame() {
        GameActivity.received.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Waits (running the main looper) for the game to receive a callback with the id; gives its map. */
    private static HashMap<?, ?> gameReceived(String id) throws InterruptedException {
        // Up to 500 rounds of a 20 ms looper idle plus a 20 ms sleep before failing. The match is
        // not removed, so callers clear the received list before they wait.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Object[] call : GameActivity.received) {
                if (call[0].equals(id)) {
                    return (HashMap<?, ?>) call[1];
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("game got no callback " + id);
    }

    /** Type 1: a text, 2: an image. */
    private static String check(int type, String info) throws InterruptedException {
        GameActivity.received.clear();
        // The result goes to the handler's reportThirdSensitiveInfo, which passes it to the game
        // under 60.
        SensitiveWordHelper.checkThirdSensitive(type, info, "chat", GameCallbackHandler.getInstance()::reportThirdSensitiveInfo);
        return (String) gameReceived("60").get("result");
    }

    @Test
    public void chatTextAndImagesAreChecked() throws Exception {
        assertTrue(check(1, "hello there").contains("\"levelFlag\":false"));
        assertTrue(check(1, "you idiot").contains("\"levelFlag\":true"));
        // Empty input gives an empty JSON object with no levelFlag.
        assertEquals("{}", check(1, ""));
        assertTrue(check(2, "https://img.example/rude.png").contains("\"levelFlag\":true"));
    }

    @Test
    public void shareSendsTextAndImages() throws Exception {
        // A real file in the cache dir, so the shared content URI can be opened again below.
        File image = new File(game.getCacheDir(), "shot.png");
        new FileWriter(image).append("png").close();
        ServiceLocator.getInstance().getProvider(ShareProvider.class).shareApp(2, "Play with me", "Water Sort", "Share", new String[]{image.getPath()});
        // The started activity is the chooser, and the send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(UserAppHelper.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Reading through the content resolver goes through ShareFileProvider.openFile and returns
        // the file's bytes.
        assertEquals("png", new Scanner(game.getContentResolver().openInputStream(images.get(0))).next());
        // The share type passed to shareApp reaches the game under 84 as platType.
        assertEquals(2, gameReceived("84").get("platType"));
    }

    @Test
    public void qrCodeDecodesToItsText() throws Exception {
        // Non-ASCII characters, digits and a URL in the text test that the encoding survives the
        // round trip.
        Bitmap bitmap = QRCodeHelper.create2DCode("水排序 12 https://game.example/invite?u=42", 300);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing reads the bitmap's pixels back, and the decoded text must equal the input.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("水排序 12 https://game.example/invite?u=42", new QRCodeReader().decode(binary).getText());
        // getPathQRCode writes an image file and also reports its path to the game under 42.
        String path = QRCodeHelper.getPathQRCode("invite", 200, 200);
        assertTrue(new File(path).isFile());
        assertEquals(path, gameReceived("42").get("path"));
    }

    @Test
    public void delayedNotificationIsScheduledAndCleared() throws Exception {
        // The JSON gives the id, title, content and delay. A delay of 60 becomes an alarm about
        // 60000 ms ahead, so the delay is in seconds.
        NotificationHelper.showDelayNotify("{\"id\":7,\"title\":\"Water Sort\",\"content\":\"New levels!\",\"delay\":60}");
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Allows 5 seconds of slack for the time between scheduling and this check.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 60_000) < 5_000);
        // Firing the alarm's PendingIntent by hand and then idling the looper lets notification 7
        // be posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("New levels!", shadowOf(shadowOf(notifications).getNotification(7)).getContentText());
        NotificationHelper.showDelayNotify("{\"id\":8,\"title\":\"t\",\"content\":\"c\",\"delay\":600}");
        // Clearing removes both the pending alarm for id 8 and the notification 7 already shown.
        NotificationHelper.clearLocNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void oneNotificationIsCancelledById() {
        NotificationHelper.showDelayNotify("{\"id\":3,\"title\":\"t\",\"content\":\"c\",\"delay\":60}");
        NotificationHelper.showDelayNotify("{\"id\":4,\"title\":\"t\",\"content\":\"c\",\"delay\":60}");
        // The id is passed as a string. Only alarm 3 is cancelled, and the alarm with request code
        // 4 remains, so the request code equals the id.
        NotificationHelper.cancelCurNotify("3");
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(4, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void licenceNumberIsShownAndReturned() {
        BanhaoHelper.showBanhao(game);
        // The same licence text is both toasted and returned.
        assertEquals("Game licence No.: 0000-0000000", ShadowToast.getTextOfLatestToast());
        assertEquals("Game licence No.: 0000-0000000", BanhaoHelper.getBanhaoInGame(game));
    }

    @Test
    public void gameLogIsUploadedAndFeedbackReported() throws Exception {
        File log = new File(game.getCacheDir(), "game.log");
        new FileWriter(log).append("level 3 crashed").close();
        // The OSS server refuses the first upload, so the first record must not report 93.
        OssServer.refuseNext.set(1);
        GameLogHelper.recordGameLogPath(log.getPath(), "stuck on level 3");
        // Runs at least 25 rounds, and up to 50 while the refusal has not yet been used, so the
        // failed upload has time to settle.
        for (int i = 0; i < 50 && OssServer.refuseNext.get() > 0 || i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(GameActivity.received.stream().noneMatch(call -> call[0].equals("93")));
        // Recording again retries the upload. This time it succeeds and the game gets 93.
        GameLogHelper.recordGameLogPath(log.getPath(), "stuck on level 3");
        gameReceived("93");
        // The file is stored under gamelog/GameLog/ followed by its name.
        assertEquals("level 3 crashed", OssServer.files.get("gamelog/GameLog/game.log"));
        GameLogHelper.sendFeedback("feedback-1");
        // The feedback tag reaches the game under 92.
        assertEquals("feedback-1", gameReceived("92").get("tag"));
    }

    @Test
    public void privacyPolicyOpens() {
        // The policy counts as shown only after it has been opened.
        assertFalse(PrivacyHelper.isPrivacyShown(game));
        PrivacyHelper.gotoPrivacyPolicyStatic(game);
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://privacy.example/privacy-policy.html", view.getDataString());
        assertTrue(PrivacyHelper.isPrivacyShown(game));
    }

    @Test
    public void gdprConsentCompletesAndReachesTheGame() throws Exception {
        // A German default locale makes GdprHelper treat the device as inside the EEA. The finally
        // block restores US so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(GdprHelper.isLocationInEeaOrUnknown());
            GdprHelper.showGdprInApp(game, 2, "", GameCallbackHandler.getInstance()::reportGdprInApp);
            AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Accepting the form completes consent, and the game then gets 96 with the request
            // type and code 1.
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            HashMap<?, ?> result = gameReceived("96");
            assertEquals(2, result.get("requestType"));
            assertEquals(1, result.get("code"));
            assertTrue(GdprHelper.isGdprEngagementSatisfied());
            assertTrue(GdprHelper.isPersonalAdsAllowed(game));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void gdprOutsideTheConsentRegionCompletesWithoutAForm() {
        int[] result = {-1};
        // Under the US locale no form is shown, and the callback gets code 1 before the call
        // returns.
        GdprHelper.showGdprInLauncher(game, (type, code, msg) -> result[0] = code);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(1, result[0]);
        assertFalse(GdprHelper.isLocationInEeaOrUnknown());
        // Outside the region, personalized ads are allowed without a consent form.
        assertTrue(GdprHelper.isPersonalAdsAllowed(game));
    }
}
