/*
 * Tracks the online-parameter load result and passes it to the game callback handler, holding the
 * latest code until onGameInitialized runs, and calls registered listeners for any non-zero code.
 * It also sends analytics events for load start, success and failure, but only when the ads
 * constant "isReportOnlineConfigSyncResult" is true, and a statistics event per OSS request when
 * the "remotecfg" event is enabled. The instance lock guards listener add, remove and snapshot;
 * initialized and pendingCode are plain fields.
 */
package app.onlineconfig;

import com.common.common.ConstantReader;

import app.callback.GameCallbackHandler;
import onlineconfig.OnlineConfigListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import analytics.AnalyticsSdk;
import cipher.CipherKeyProvider;
import statistics.StatisticsManager;

public class OnlineConfigManager2 {
    private boolean initialized = false;
    /**
     * -1 means no load code is waiting for the game to initialize.
     */
    private int pendingCode = -1;
    private String relationId = "";
    private List<OnlineConfigListener> listeners;

    /**
     * Replays the last code stored by onOnlineParamLoaded before init; for example, code 1
     * received early is reported here once the game is ready.
     */
    public void onGameInitialized() {
        initialized = true;
        if (pendingCode != -1) {
            OnlineParamStorage.logGameCallback(pendingCode + "");
            GameCallbackHandler.getInstance().reportOnlineParamLoadState(pendingCode);
        }
    }

    public boolean isReportEnabled() {
        return ConstantReader.getAdsBoolean("isReportOnlineConfigSyncResult", false);
    }

    /**
     * Builds one statistics event per OSS request; relation_id is whatever setRelationId last
     * stored, "" by default.
     */
    public void reportOssEvent(boolean success, String host, String uuid, int count, int duration) {
        if (!StatisticsManager.getInstance().isEventEnabled("remotecfg")) {
            OnlineParamStorage.logOnlineParam("OSS EVENT BLOCKED");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("host", host);
        params.put("bizid", "remotecfg_oss");
        params.put("uuid", uuid);
        params.put("count", count);
        params.put("relation_id", relationId);
        params.put("request_status", success ? "success" : "fail");
        params.put("_duration_ms", duration);
        StatisticsManager.getInstance()
                .reportEvent(params);
    }

    /**
     * 添加在线参数加载回调监听
     */
    public synchronized void addConfigSuccessListener(OnlineConfigListener lis) {
        // Null listeners are ignored, and the list is created on the first add.
        if (lis == null) return;
        if (this.listeners == null) {
            this.listeners = new ArrayList<>(2);
        }
        this.listeners.add(lis);
    }

    /**
     * Sends nothing unless the ads constant enables reporting.
     */
    public void reportLoadSuccess(int count) {
        if (!isReportEnabled()) {
            return;
        }
        OnlineParamStorage.logGameCallback("在线参数拉取成功，上报打点OnlineConfig2");
        HashMap<String, Object> params = new HashMap<>();
        params.put("result", "success");
        params.put("count", count);
        AnalyticsSdk.trackEventWithParams(CipherKeyProvider.decode(new byte[]{}, new byte[]{}), params, 1);
    }

    /**
     * 远程参数由客户端拉取失败
     */
    public void reportLoadFailure() {
        if (!isReportEnabled()) {
            return;
        }
        OnlineParamStorage.logGameCallback("在线参数拉取失败，上报打点OnlineConfig2");
        HashMap<String, Object> params = new HashMap<>();
        params.put("result", "failed");
        AnalyticsSdk.trackEventWithParams(CipherKeyProvider.decode(new byte[]{}, new byte[]{}), params, 1);
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    /**
     * Either reports at once or stores the code; each call before init overwrites the stored code,
     * so only the latest one is replayed.
     */
    public void onOnlineParamLoaded(int code) {
        if (initialized) {
            OnlineParamStorage.logGameCallback("游戏已初始化，直接上报事件，code = " + code);
            GameCallbackHandler.getInstance().reportOnlineParamLoadState(code);
        } else {
            OnlineParamStorage.logGameCallback("游戏还未初始化，添加事件，code = " + code);
            pendingCode = code;
        }

        // Listeners fire for every non-zero code, whatever the init state; for example, code 0
        // notifies none.
        if (listeners != null && !listeners.isEmpty() && code != 0) {
            List<OnlineConfigListener> cbs;
            // Copying under the lock lets callbacks run outside it, so a listener can add or
            // remove listeners without changing the list being iterated.
            synchronized (this) {
                cbs = new ArrayList<>(listeners);
            }
            Iterator<OnlineConfigListener> iterator = cbs.iterator();
            while(iterator.hasNext()) {
                OnlineConfigListener lis = iterator.next();
                lis.onConfigSuccess();
            }
        }
    }

    public synchronized void removeConfigSuccessListener(OnlineConfigListener lis) {
        if (lis == null) return;
        if (this.listeners != null) {
            this.listeners.remove(lis);
        }
    }

    public void reportStart() {
        if (!isReportEnabled()) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", "start");
        AnalyticsSdk.trackEventWithParams(CipherKeyProvider.decode(new byte[]{},
                new byte[]{}), params, 1);
    }
}
