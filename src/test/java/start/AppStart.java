/*
 * Boots UserApp and then its launcher GameActivity under Robolectric once the server classes are
 * started and installed, then runs the main looper until the online config reports loaded or the
 * wait runs out; main runs the class through JUnit and turns the result into the exit code.
 */
package start;

import com.common.common.UserApp;
import com.common.game.GameActivity;

import onlineconfig.OnlineConfigHelper;
import server.AnnouncementServer;
import server.ArchiveServer;
import server.ConfigServer;
import server.GameServers;
import server.OssServer;
import server.SensitiveWordServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the app as its host would: the manifest's Application, then the launcher GameActivity; prints the app's log. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserApp.class)
public class AppStart {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
        ConfigServer.install();
        ConfigServer.params.put("enable_shortcut", "1");
        SensitiveWordServer.install();
        ArchiveServer.install();
        AnnouncementServer.install();
        OssServer.install();
    }

    @Test
    public void start() throws InterruptedException {
        Robolectric.buildActivity(GameActivity.class).setup();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        // At most 100 rounds of 50 ms real sleep, about 5 s, each followed by 20 ms of looper
        // time; nothing is asserted, so the run fails only if the start itself throws.
        for (int i = 0; i < 100 && !OnlineConfigHelper.isConfigLoaded(); i++) { // the first sync
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
