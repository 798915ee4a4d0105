package app.callback;

import com.common.common.UserAppHelper;
import com.common.common.utils.ActivityStackUtils;
import com.common.game.GameActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameCallbackImpl extends GameCallbackHandler {

    private String callCommonByMap(String callbackId, HashMap<String, Object> map) {
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null) {
            return gameActivity.commonCallbackByMap(callbackId, map);
        }
        return "";
    }

    private boolean parseBoolResult(String str) {
        logCallback("getBooleanResult---before:" + str);
        boolean result = "1".equals(str);
        logCallback("getBooleanResult---result:" + result);
        return result;
    }

    private int parseIntResult(String str) {
        int result = 0;
        try {
            result = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void dispatchList(GameActivity gameActivity, String callbackId, List list) {
        gameActivity.commonCallbackByList(callbackId, list);
    }

    private static void dispatchMap(GameActivity gameActivity, String callbackId, HashMap hashMap) {
        gameActivity.commonCallbackByMap(callbackId, hashMap);
    }

    @Override
    public void reportPayFailed(String str, int i, String str2) {
        logCallback("payFailedCallback(buyProductCallBack 32)---orderId:" + str + ",errorMsg:" + str2);
        HashMap hashMap = new HashMap(4);
        hashMap.put("type", 4);
        hashMap.put("orderID", str);
        if (i != -1) {
            hashMap.put("errorCode", Integer.valueOf(i));
        }
        hashMap.put("errorMsg", str2);
        dispatchCallback("32", hashMap);
    }

    @Override
    public void reportAfterComment() {
        logCallback("afterComment(85)");
        dispatchCallback("85", null);
    }

    @Override
    public int changeUserGold(int i) {
        logCallback("changeUserGold(104)---number:" + i);
        HashMap hashMap = new HashMap(2);
        hashMap.put("number", Integer.valueOf(i));
        int parseIntResult = parseIntResult(callCommonByMap("104", hashMap));
        logCallback("changeUserGold(104)---result:" + parseIntResult);
        return parseIntResult;
    }

    @Override
    public int getGameId() {
        logCallback("getGameID(105)");
        int parseIntResult = parseIntResult(callCommonByMap("105", null));
        logCallback("getGameID(105)---result:" + parseIntResult);
        return parseIntResult;
    }

    @Override
    public void reportVideoFailed(int videoFlag) {
        logCallback("afterVideoFailed(75)---videoFlag:" + videoFlag);
        HashMap hashMap = new HashMap(2);
        hashMap.put("videoFlag", videoFlag);
        dispatchCallback("75", hashMap);
    }

    @Override
    public boolean isInstallVersion() {
        logCallback("isInstallVersion(101)");
        boolean parseBoolResult = parseBoolResult(callCommonByMap("101", null));
        logCallback("isInstallVersion(101)---result:" + parseBoolResult);
        return parseBoolResult;
    }

    @Override
    public void reportNewOrderStarted(String str) {
        logCallback("startNewOrderCallback(buyProductCallBack 32), orderId:" + str);
        HashMap hashMap = new HashMap(4);
        hashMap.put("type", 2);
        hashMap.put("orderID", str);
        hashMap.put("errorMsg", "");
        dispatchCallback("32", hashMap);
    }

    @Override
    public int launchMiniGame(int code, String msg) {
        logCallback("launcherMiniGameCallback(99)---code:" + code + ",msg:" + msg);
        HashMap hashMap = new HashMap(4);
        hashMap.put("code", code);
        hashMap.put("msg", msg);
        int parseIntResult = parseIntResult(callCommonByMap("99", hashMap));
        logCallback("launcherMiniGameCallback(99)---result:" + parseIntResult);
        return parseIntResult;
    }

    @Override
    public int getTotalUserGold() {
        logCallback("getTotalUserGold(103)");
        int parseIntResult = parseIntResult(callCommonByMap("103", null));
        logCallback("getTotalUserGold(103)---result:" + parseIntResult);
        return parseIntResult;
    }


    // Callbacks are queued onto the game's GL thread.
    @Override
    protected void reportListCallback(String callbackId, List<Map<String, String>> list) {
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null && gameActivity.getGameGLSurfaceView() != null) {
            gameActivity.getGameGLSurfaceView().queueEvent(() -> dispatchList(gameActivity, callbackId, list));
        }
    }

    @Override
    protected void dispatchCallback(String callbackId, HashMap<String, Object> map) {
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null && gameActivity.getGameGLSurfaceView() != null) {
            gameActivity.getGameGLSurfaceView().queueEvent(() -> dispatchMap(gameActivity, callbackId, map));
        }
    }

    @Override
    public void reportPlatSucceed(String orderId, String json) {
        logCallback("platSucceedCallback(buyProductCallBack 32)---orderId:" + orderId + ",json:" + json);
        HashMap hashMap = new HashMap(4);
        hashMap.put("type", 3);
        hashMap.put("orderID", orderId);
        hashMap.put("errorMsg", json);
        dispatchCallback("32", hashMap);
    }
}
