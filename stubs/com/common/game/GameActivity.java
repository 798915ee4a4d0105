// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here). It records what the Java layer
// sends to the game and runs what is queued for the GL thread on a thread of its own. Once started, it tells the
// Java layer that the game is initialized, as the engine's native side does.
package com.common.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.common.route.announcement.AnnouncementProvider;
import com.common.route.shortcut.ShortcutProvider;
import onlineconfig.OnlineConfigHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameActivity extends Activity {
    /** Each callback the game received: its id, its map or list and the thread it came on. */
    public static final List<Object[]> received = new CopyOnWriteArrayList<>();
    /** What the game answers to a synchronous call, by callback id. */
    public static final Map<String, String> answers = new ConcurrentHashMap<>();

    private final GameGLSurfaceView glSurfaceView = new GameGLSurfaceView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GameActivity", "game started");
        OnlineConfigHelper.onGameInitialized();
        ShortcutProvider shortcuts = router.ServiceLocator.getInstance().getProvider(ShortcutProvider.class);
        shortcuts.init();
        shortcuts.judgeIsGotoFeedback(getIntent(), "cold");
        router.ServiceLocator.getInstance().getProvider(AnnouncementProvider.class).initInGameFirstSceneLoadEnd(this); // first scene up
    }

    public String commonCallbackByMap(String callbackId, HashMap<String, Object> map) {
        Log.i("GameActivity", "commonCallbackByMap " + callbackId + " " + map);
        received.add(new Object[]{callbackId, map, Thread.currentThread().getName()});
        String answer = answers.get(callbackId);
        return answer == null ? "" : answer;
    }

    public void commonCallbackByList(String callbackId, List<? extends Map<String, String>> list) {
        Log.i("GameActivity", "commonCallbackByList " + callbackId + " " + list);
        received.add(new Object[]{callbackId, list, Thread.currentThread().getName()});
    }

    public GameGLSurfaceView getGameGLSurfaceView() {
        return glSurfaceView;
    }

    /** The engine's GL view: events queued here run on the GL thread. */
    public static class GameGLSurfaceView {
        private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "GLThread");
            thread.setDaemon(true);
            return thread;
        });

        public void queueEvent(Runnable event) {
            glThread.execute(event);
        }
    }
}
