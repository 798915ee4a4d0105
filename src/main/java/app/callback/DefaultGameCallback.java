package app.callback;

import com.common.common.UserAppHelper;
import com.common.common.utils.ActivityStackUtils;
import com.common.game.GameActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultGameCallback extends GameCallbackHandler {

    @Override
    public void reportPayFailed(String str, int i, String str2) {
        logCallback("payFailedCallback(25), orderId:" + str + ",erroMsg:" + str2);
        HashMap hashMap = new HashMap(4);
        hashMap.put("orderId", str);
        if (i != -1) {
            hashMap.put("errorCode", Integer.valueOf(i));
        }
        hashMap.put("msg", str2);
        dispatchCallback("25", hashMap);
    }

    @Override
    public void reportAfterComment() {
        logCallback("");
        dispatchCallback("85", null);
    }

    @Override
    public int changeUserGold(int i) {
        return 0;
    }

    @Override
    public int getGameId() {
        return 0;
    }

    @Override
    public void reportVideoFailed(int videoFlag) {
        reportVideoPlayed(videoFlag, 1);
    }

    @Override
    public boolean isInstallVersion() {
        return true;
    }

    @Override
    public void reportNewOrderStarted(String str) {
        logCallback("startNewOrderCallback(23), orderId:" + str);
        HashMap hashMap = new HashMap(2);
        hashMap.put("orderId", str);
        dispatchCallback("23", hashMap);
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
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null) {
            gameActivity.commonCallbackByList(callbackId, list);
        }
    }

    @Override
    protected void dispatchCallback(String callbackId, HashMap<String, Object> map) {
        GameActivity gameActivity = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getCurrentActivity();
        if (gameActivity != null) {
            gameActivity.commonCallbackByMap(callbackId, map);
        }
    }

    @Override
    public void reportPlatSucceed(String str, String str2) {
        logCallback("platSucceedCallback(24), orderId:" + str + ",json:" + str2);
        HashMap hashMap = new HashMap(4);
        hashMap.put("orderId", str);
        hashMap.put("json", str2);
        dispatchCallback("24", hashMap);
    }
}
