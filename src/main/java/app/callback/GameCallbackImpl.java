/*
 * Bridges game events and queries to the current GameActivity using numbered callback ids.
 * Purchase outcomes (new order, platform success, failure) all share id "32" and are told apart by
 * a "type" value of 2, 3 or 4, alongside orderID and errorMsg. One-way reports go through
 * dispatchCallback, which queues the call onto the game view's GL thread and returns at once.
 * Queries (99, 101, 103, 104, 105) instead call commonCallbackByMap synchronously through
 * callCommonByMap and parse the returned string into an int or a boolean.
 */
package app.callback;

import com.common.common.UserAppHelper;
import com.common.common.utils.ActivityStackUtils;
import com.common.game.GameActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameCallbackImpl extends GameCallbackHandler {

    /**
     * Synchronous path used by the queries: returns the activity's answer string, or "" when no
     * GameActivity is current, which the parsers then turn into 0 or false.
     */
    private String callCommonByMap(String callbackId, HashMap<String, Object> map) {
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null) {
            return gameActivity.commonCallbackByMap(callbackId, map);
        }
        return "";
    }

    private boolean parseBoolResult(String answer) {
        logCallback("getBooleanResult---before:" + answer);
        // Only the exact string "1" counts as true; "true", "01", "" and null all give false.
        boolean result = "1".equals(answer);
        logCallback("getBooleanResult---result:" + result);
        return result;
    }

    /**
     * Falls back to 0 when the answer is not a decimal int, for example "" from callCommonByMap or
     * "12a"; the exception is printed, not thrown.
     */
    private int parseIntResult(String answer) {
        int result = 0;
        try {
            result = Integer.parseInt(answer);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Invoked from the GL-thread runnables built in reportListCallback and dispatchCallback.
     */
    private static void dispatchList(GameActivity gameActivity, String callbackId, List list) {
        gameActivity.commonCallbackByList(callbackId, list);
    }

    private static void dispatchMap(GameActivity gameActivity, String callbackId, HashMap map) {
        gameActivity.commonCallbackByMap(callbackId, map);
    }

    @Override
    public void reportPayFailed(String orderId, int errorCode, String errorMsg) {
        logCallback("payFailedCallback(buyProductCallBack 32)---orderId:" + orderId + ",errorMsg:" + errorMsg);
        HashMap params = new HashMap(4);
        params.put("type", 4);
        params.put("orderID", orderId);
        // -1 means no error code, so the key is omitted; errorCode 7 instead adds "errorCode"=7 to
        // the map.
        if (errorCode != -1) {
            params.put("errorCode", errorCode);
        }
        params.put("errorMsg", errorMsg);
        dispatchCallback("32", params);
    }

    @Override
    public void reportAfterComment() {
        logCallback("afterComment(85)");
        dispatchCallback("85", null);
    }

    @Override
    public int changeUserGold(int number) {
        logCallback("changeUserGold(104)---number:" + number);
        HashMap params = new HashMap(2);
        params.put("number", number);
        // Blocks until the activity answers; a missing activity or a non-numeric reply yields 0.
        int result = parseIntResult(callCommonByMap("104", params));
        logCallback("changeUserGold(104)---result:" + result);
        return result;
    }

    @Override
    public int getGameId() {
        logCallback("getGameID(105)");
        int result = parseIntResult(callCommonByMap("105", null));
        logCallback("getGameID(105)---result:" + result);
        return result;
    }

    @Override
    public void reportVideoFailed(int videoFlag) {
        logCallback("afterVideoFailed(75)---videoFlag:" + videoFlag);
        HashMap params = new HashMap(2);
        params.put("videoFlag", videoFlag);
        dispatchCallback("75", params);
    }

    @Override
    public boolean isInstallVersion() {
        logCallback("isInstallVersion(101)");
        // With no current activity this is false, since "" is not "1".
        boolean result = parseBoolResult(callCommonByMap("101", null));
        logCallback("isInstallVersion(101)---result:" + result);
        return result;
    }

    @Override
    public void reportNewOrderStarted(String orderId) {
        logCallback("startNewOrderCallback(buyProductCallBack 32), orderId:" + orderId);
        HashMap params = new HashMap(4);
        params.put("type", 2);
        params.put("orderID", orderId);
        // Setting errorMsg to "" gives this map the same type, orderID and errorMsg keys as the
        // other type-32 reports.
        params.put("errorMsg", "");
        dispatchCallback("32", params);
    }

    @Override
    public int launchMiniGame(int code, String msg) {
        logCallback("launcherMiniGameCallback(99)---code:" + code + ",msg:" + msg);
        HashMap params = new HashMap(4);
        params.put("code", code);
        params.put("msg", msg);
        int result = parseIntResult(callCommonByMap("99", params));
        logCallback("launcherMiniGameCallback(99)---result:" + result);
        return result;
    }

    @Override
    public int getTotalUserGold() {
        logCallback("getTotalUserGold(103)");
        int result = parseIntResult(callCommonByMap("103", null));
        logCallback("getTotalUserGold(103)---result:" + result);
        return result;
    }


    // Callbacks are queued onto the game's GL thread.
    @Override
    protected void reportListCallback(String callbackId, List<Map<String, String>> list) {
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        // Nothing is dispatched when either the activity or its GL view is missing; the list is
        // captured by reference and read later on the GL thread.
        if (gameActivity != null && gameActivity.getGameGLSurfaceView() != null) {
            gameActivity.getGameGLSurfaceView().queueEvent(() -> dispatchList(gameActivity, callbackId, list));
        }
    }

    @Override
    protected void dispatchCallback(String callbackId, HashMap<String, Object> map) {
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null && gameActivity.getGameGLSurfaceView() != null) {
            // queueEvent defers the call, so dispatchCallback returns before the game sees the
            // map, and changes the caller makes to the map afterwards can be seen when it runs.
            gameActivity.getGameGLSurfaceView().queueEvent(() -> dispatchMap(gameActivity, callbackId, map));
        }
    }

    @Override
    public void reportPlatSucceed(String orderId, String json) {
        logCallback("platSucceedCallback(buyProductCallBack 32)---orderId:" + orderId + ",json:" + json);
        HashMap params = new HashMap(4);
        params.put("type", 3);
        params.put("orderID", orderId);
        // The platform's json result travels in the errorMsg field, marked by type 3.
        params.put("errorMsg", json);
        dispatchCallback("32", params);
    }
}
