package start;

import com.common.game.GameActivity;

import server.GameServers;
import server.OssServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its host would: the manifest's Application, then the launcher GameActivity; prints the app's log. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void startServers() throws Exception {
        GameServers.start();
        OssServer.install();
    }

    @Test
    public void start() {
        Robolectric.buildActivity(GameActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }
}
