/*
 * Exercises the app's shared common layer under Robolectric: startup state, channel choice from
 * manifest meta-data, build constants with defaults, startup task tracking, text encryption and
 * digests, and once-only analytics. It also covers launch-day counting, first-launch tracking, the
 * game prefs fallback, identity keys, emulator detection, toasts and market package lookup. Tests
 * that change the manifest or stored state call restart so the app reads it again.
 */
package com.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.common.common.utils.AesCipherUtil;
import com.common.common.utils.AnalyticsEventUtils;
import com.common.common.utils.AppIdentityUtils;
import com.common.common.utils.AppLaunchTracker;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.CryptoUtils;
import com.common.common.utils.EmulatorDetector;
import com.common.common.utils.GamePrefsStore;
import com.common.common.utils.LaunchInfoHelper;
import com.common.common.utils.MarketChannelUtils;
import com.common.common.utils.ProcessNameUtils;
import com.common.common.utils.ToastUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import analytics.AnalyticsSdk;
import support.AppTest;

public class CommonLayerTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void setManifestChannel(String channel) throws Exception {
        // Edits the installed package's meta-data in place so the next start reads the new
        // UMENG_CHANNEL; clearing common_prefs drops state stored by earlier starts before the
        // restart.
        Bundle metaData = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
        metaData.putString("UMENG_CHANNEL", channel);
        app().getSharedPreferences("common_prefs", 0).edit().clear().commit();
        restart();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers a bare PackageInfo so the package manager reports that package as installed.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void appStartsFromTheManifest() {
        assertTrue(app() instanceof UserApp);
        assertTrue(UserAppHelper.isInitialized());
        assertTrue(UserAppHelper.isNotExiting());
        assertEquals(app(), UserAppHelper.getApplication());
        assertEquals(AppType.C_GAME_APP.name, UserApp.getAppType());
        assertTrue(ProcessNameUtils.isMainProcess(app()));
    }

    @Test
    public void channelComesFromTheManifestAndIsKeptAcrossRestarts() throws Exception {
        // The default manifest gives the channel "google-", which is not a multi-channel value.
        assertEquals("google-", ChannelUtil.getInstance().getChannel());
        assertFalse(ChannelUtil.getInstance().isMultiChannel());

        // The value names two channels, each followed by a number after a colon; one of them is
        // chosen, and the same one is chosen again after a restart.
        setManifestChannel("a:3|b:1");
        ChannelUtil.getInstance().init(app());
        String chosen = ChannelUtil.getInstance().getChannel();
        assertTrue(chosen, chosen.equals("a") || chosen.equals("b"));
        assertTrue(ChannelUtil.getInstance().isMultiChannel());
        restart();
        ChannelUtil.getInstance().init(app());
        assertEquals(chosen, ChannelUtil.getInstance().getChannel());
    }

    @Test
    public void storeChannelIsRecognised() throws Exception {
        setManifestChannel("amazon");
        ChannelUtil.getInstance().init(app());
        assertTrue(ChannelUtil.getInstance().isStoreChannel());
    }

    @Test
    public void buildConstantsFallBackToDefaults() {
        // A field that exists returns its value and a missing one returns the default; for
        // UMENG_APPKEY read as an int, the default 7 is expected.
        assertTrue(ConstantReader.getAdsBoolean("ENABLE_SHORTCUT", false));
        assertEquals("d", ConstantReader.getAdsString("NO_SUCH_FIELD", "d"));
        assertEquals(7, ConstantReader.getAdsInt("UMENG_APPKEY", 7));
        assertEquals("d", ConstantReader.getPayConstant("NO_SUCH_FIELD", "x", "d"));
    }

    @Test
    public void startupTasksAreDoneOnceFinishedAndStayDone() throws Exception {
        UserAppHelper.getInstance().registerStartupTask("sync", false);
        UserAppHelper.getInstance().registerStartupTask("ads", true);
        assertFalse(UserAppHelper.getInstance().checkAllTasksDone());
        UserAppHelper.getInstance().markTaskFinished("sync", false);
        UserAppHelper.getInstance().markTaskFinished("ads", true);
        assertTrue(UserAppHelper.getInstance().checkAllTasksDone());

        // After the restart, the task registered with false already counts as done from its
        // earlier finish, while the one registered with true must finish again.
        restart();
        UserAppHelper.getInstance().registerStartupTask("sync", false);
        assertTrue(UserAppHelper.getInstance().checkAllTasksDone());
        UserAppHelper.getInstance().registerStartupTask("ads", true);
        assertFalse(UserAppHelper.getInstance().checkAllTasksDone());
    }

    @Test
    public void textIsEncryptedAndSigned() throws Exception {
        String secret = AesCipherUtil.encryptText("hi there", "k");
        assertEquals("hi there", AesCipherUtil.decryptText(secret, "k", null));
        // The MD5 digest of "abc", as uppercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CryptoUtils.digestString("abc"));
        String request = CryptoUtils.encryptPrimary("{\"a\":1}");
        assertEquals("{\"a\":1}", AesCipherUtil.decryptText(request, "", null));
    }

    @Test
    public void onceOnlyEventsAreSentOnce() {
        // Each once-only call is made twice, but only one event of each is recorded:
        // trackEventOnce sends "[0]" as its value and trackLabelOnce sends the label.
        AnalyticsEventUtils.trackEventOnce("level_1");
        AnalyticsEventUtils.trackEventOnce("level_1");
        AnalyticsEventUtils.trackLabelOnce("shop", "open");
        AnalyticsEventUtils.trackLabelOnce("shop", "open");
        List<Object> sent = new ArrayList<>();
        for (Object[] event : AnalyticsSdk.events) {
            if ("level_1".equals(event[0]) || "shop".equals(event[0])) {
                sent.add(event[1]);
            }
        }
        assertEquals(Arrays.asList("[0]", "open"), sent);
    }

    @Test
    public void launchDaysCountFromTheFirstPlay() {
        // First play is stored in seconds, three days back; the first day counts as day 1, so
        // three days later is day 4.
        int threeDaysAgo = (int) (System.currentTimeMillis() / 1000 - 3 * 24 * 3600);
        app().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putInt("user_firstPlayTime", threeDaysAgo).commit();
        assertEquals(4, AppLaunchTracker.getInstance().getLaunchDays(app()));
        assertEquals(4, AppVersionUtils.getLauncherDays(app()));
    }

    @Test
    public void firstLaunchIsSeenOnceAndTheInstallVersionKept() throws Exception {
        // markFirstLaunch keeps returning true within one run and returns false after a restart.
        assertTrue(LaunchInfoHelper.getInstance().isInstallVersionMatched(app()));
        assertTrue(LaunchInfoHelper.getInstance().markFirstLaunch(app()));
        assertTrue(LaunchInfoHelper.getInstance().markFirstLaunch(app()));
        restart();
        assertFalse(LaunchInfoHelper.getInstance().markFirstLaunch(app()));
    }

    @Test
    public void gamePrefsFallBackToTheCocosFile() {
        // A value only in the Cocos prefs file is read through GamePrefsStore; putInt2 then wins
        // over it, and a missing key gives the default.
        app().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putInt("coins", 12).commit();
        GamePrefsStore store = GamePrefsStore.getInstance(app());
        assertEquals(12, store.getInt("coins", 0));
        store.putInt2("coins", 30);
        assertEquals(30, store.getInt("coins", 0));
        assertEquals(5, store.getInt("gems", 5));
    }

    @Test
    public void identityKeysAreStored() {
        AppIdentityUtils.setUnionId(app(), "u-1");
        assertEquals("u-1", AppIdentityUtils.getUnionId(app()));
        // With no AppsFlyer id stored, an empty string is returned.
        assertEquals("", AppIdentityUtils.getAppsFlyerId(app()));
    }

    @Test
    public void emulatorToastAndMarketHelpers() {
        assertFalse(EmulatorDetector.isEmulator(app()));
        // Emulator-like brand and model values make the detector return true.
        ShadowBuild.setBrand("Android");
        ShadowBuild.setModel("AOSP on ARM arm64 Emulator");
        assertTrue(EmulatorDetector.isEmulator(app()));

        ToastUtils.getInstance().showToast(app(), "saved");
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // This toast is also posted, so the looper is idled before its text is read.
        ToastUtils.getInstance().showLongToastNoContext("synced");
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals("synced", ShadowToast.getTextOfLatestToast());
        // With only another market package installed, that package is returned instead of the one
        // asked for; once the requested package is installed, it is returned.
        install("com.heytap.market");
        assertEquals("com.heytap.market", MarketChannelUtils.getMarketPackage("com.some.market"));
        install("com.some.market");
        assertEquals("com.some.market", MarketChannelUtils.getMarketPackage("com.some.market"));
    }
}
