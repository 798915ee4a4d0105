/*
 * Forwards game events to whichever GameActivity is currently on top of the activity stack,
 * packing each event's fields into a map keyed by a numeric callback id such as "23", "24", "25"
 * or "85". Report methods build the map, log a line through logCallback and hand the map to
 * dispatchCallback, which calls the activity directly on the caller's thread. Query methods such
 * as getGameId, changeUserGold and getTotalUserGold return fixed values instead of asking the
 * game.
 */
package app.callback;

import com.common.common.UserAppHelper;
import com.common.common.utils.ActivityStackUtils;
import com.common.game.GameActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultGameCallback extends GameCallbackHandler {

    @Override
    public void reportPayFailed(String orderId, int errorCode, String errorMsg) {
        logCallback("payFailedCallback(25), orderId:" + orderId + ",erroMsg:" + errorMsg);
        HashMap params = new HashMap(4);
        params.put("orderId", orderId);
        // An errorCode of -1 leaves the key out, so the receiver then sees only orderId and msg.
        if (errorCode != -1) {
            params.put("errorCode", errorCode);
        }
        params.put("msg", errorMsg);
        dispatchCallback("25", params);
    }

    @Override
    public void reportAfterComment() {
        logCallback("");
        dispatchCallback("85", null);
    }

    @Override
    public int changeUserGold(int number) {
        return 0;
    }

    @Override
    public int getGameId() {
        return 0;
    }

    @Override
    public void reportVideoFailed(int videoFlag) {
        // Reuses reportVideoPlayed with 1 as the second argument instead of sending a callback of
        // its own.
        reportVideoPlayed(videoFlag, 1);
    }

    @Override
    public boolean isInstallVersion() {
        return true;
    }

    @Override
    public void reportNewOrderStarted(String orderId) {
        logCallback("startNewOrderCallback(23), orderId:" + orderId);
        HashMap params = new HashMap(2);
        params.put("orderId", orderId);
        dispatchCallback("23", params);
    }

    @Override
    public int launchMiniGame(int code, String msg) {

        return 0;
    }

    @Override
    public int getTotalUserGold() {

        return 0;
    }


    @Override
    protected void reportListCallback(String callbackId, List<Map<String, String>> list) {
        // If no GameActivity is current, the list is dropped silently; nothing is queued or
        // retried.
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null) {
            gameActivity.commonCallbackByList(callbackId, list);
        }
    }

    @Override
    protected void dispatchCallback(String callbackId, HashMap<String, Object> map) {
        // Runs on the calling thread and passes a null map through as is, as reportAfterComment
        // does.
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null) {
            gameActivity.commonCallbackByMap(callbackId, map);
        }
    }

    @Override
    public void reportPlatSucceed(String orderId, String json) {
        logCallback("platSucceedCallback(24), orderId:" + orderId + ",json:" + json);
        HashMap params = new HashMap(4);
        params.put("orderId", orderId);
        params.put("json", json);
        dispatchCallback("24", params);
    }
}
