/*
 * Round-trip tests of the cloud archive helper against local servers. Upload, pull and delete are
 * static calls whose results reach the game as callbacks: 49 for upload, 50 for pull and 51 for
 * delete, each with code 1 on success. Each test starts a fresh GameActivity with an empty
 * callback list. gameGets polls that list while running the main looper.
 */
package app.archive;

import com.common.game.GameActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import server.ArchiveServer;
import server.GameServers;
import support.AppTest;

import static org.junit.Assert.assertEquals;

public class CloudArchiveHelperTest extends AppTest {
    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the whole class, so the servers stay up across tests.
        GameServers.start();
        ArchiveServer.install();
    }

    @Before
    public void startGame() {
        GameActivity.received.clear();
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** What the game received under the id next. */
    private static Map<?, ?> gameGets(String id) throws InterruptedException {
        // Tries up to 1000 rounds of a 20 ms looper idle plus a 10 ms sleep, then fails.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (Object[] callback : GameActivity.received) {
                // Removing the consumed callback means a later wait on the same id, such as a pull
                // after an upload, gets a new callback instead of this one.
                if (id.equals(callback[0]) && GameActivity.received.remove(callback)) {
                    return (Map<?, ?>) callback[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game got no callback " + id);
    }

    private static String uploadThenPull(String key, String value) throws InterruptedException {
        CloudArchiveHelper.uploadCloudArchiveStatic(key, value);
        assertEquals(1, gameGets("49").get("code"));
        return (String) pull(key).get("value");
    }

    @Test
    public void uploadThenPullGivesTheValue() throws Exception {
        // The value mixes JSON, a non-ASCII letter and &, = and +, so any encoding damage shows up
        // as a mismatch.
        assertEquals("{\"stage\":3} ü & =+", uploadThenPull("level", "{\"stage\":3} ü & =+"));
    }

    @Test
    public void largeValueComesThroughTheCdn() throws Exception {
        // 100000 repeats of a four-character unit make a value of over 400000 characters, and it
        // must come back unchanged.
        String large = "{\"bottles\":\"" + "RGB,".repeat(100_000) + "\"}";
        assertEquals(large, uploadThenPull("board", large));
    }

    private static Map<?, ?> pull(String key) throws InterruptedException {
        CloudArchiveHelper.pullCloudArchiveStatic(key);
        return gameGets("50");
    }

    @Test
    public void missingKeyPullsAsEmpty() throws Exception {
        Map<?, ?> pulled = pull("never_saved");
        assertEquals(1, pulled.get("code"));
        // A key that was never saved still pulls with code 1 and an empty value, not an error.
        assertEquals("", pulled.get("value"));
    }

    @Test
    public void deleteRemovesIt() throws Exception {
        uploadThenPull("coins", "90");
        CloudArchiveHelper.deleteCloudArchiveStatic("coins");
        assertEquals(1, gameGets("51").get("code"));
        // After a delete, the key pulls as empty, just like one never saved.
        assertEquals("", pull("coins").get("value"));
    }
}
