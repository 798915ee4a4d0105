package app.facade.impl;

import android.content.Context;

import app.callback.GameCallbackHandler;

import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.route.log.GameLogCollectProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Records the game's log path and message, collects the log into the app's files (93); feedback done goes to the game (92). */
public class GameLogCollectProviderImpl implements GameLogCollectProvider {
    @Override
    public void gameLogPathStatic(String gameLog, String msg) {
        Context context = UserAppHelper.getApplication();
        SharedPreferencesUtil.getInstance().setString(context, "game_log_path", gameLog);
        SharedPreferencesUtil.getInstance().setString(context, "game_log_msg", msg);
        File log = new File(gameLog);
        if (!log.isFile()) {
            return;
        }
        File dir = new File(context.getFilesDir(), "gamelog");
        dir.mkdirs();
        try (InputStream in = new FileInputStream(log); OutputStream out = new FileOutputStream(new File(dir, log.getName()))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            GameCallbackHandler.getInstance().reportGameLogUploaded();
        } catch (IOException e) {
            AppLogger.error("COM-GameLog", "collect failed: " + e);
        }
    }

    @Override
    public void feedbackOverCallback(String tag) {
        GameCallbackHandler.getInstance().reportFeedbackOver(tag);
    }
}
