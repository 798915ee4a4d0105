/*
 * Takes the game's log file path and message, stores both in shared preferences, and uploads the
 * file to object storage through FileUploadHelper when the file exists. A finished upload and a
 * finished feedback are both passed on to the game through GameCallbackHandler.
 */
package app.facade.impl;

import android.content.Context;
import android.text.TextUtils;

import app.callback.GameCallbackHandler;

import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.route.log.GameLogCollectProvider;
import com.common.route.oss.OSSProvider;

import helper.FileUploadHelper;

import java.io.File;

/** Records the game's log path and message, uploads the log to the object storage (93 once it is there); feedback done goes to the game (92). */
public class GameLogCollectProviderImpl implements GameLogCollectProvider {
    @Override
    public void gameLogPathStatic(String gameLog, String msg) {
        Context context = UserAppHelper.getApplication();
        // Stored before the file check, so the latest path and message are kept even when no
        // upload happens.
        SharedPreferencesUtil.getInstance().setString(context, "game_log_path", gameLog);
        SharedPreferencesUtil.getInstance().setString(context, "game_log_msg", msg);
        // An empty path, or one that is not a regular file, stops here with no upload and no
        // callback.
        if (TextUtils.isEmpty(gameLog) || !new File(gameLog).isFile()) {
            return;
        }
        FileUploadHelper.uploadFile("gamelog", "GameLog", new File(gameLog).getName(), gameLog, true, new OSSProvider.OnUploadListener() {
            @Override
            public void onSuccess() {
                GameCallbackHandler.getInstance().reportGameLogUploaded();
            }

            @Override
            public void onFailed(Exception e) {
                // A failure is only logged; the game gets no report.
                AppLogger.error("COM-GameLog", "upload failed: " + e);
            }
        });
    }

    @Override
    public void feedbackOverCallback(String tag) {
        GameCallbackHandler.getInstance().reportFeedbackOver(tag);
    }
}
