/*
 * Fetches online parameters from the config server and reports pending A/B events back to it, both
 * through one Volley queue. start wraps fetchConfig in a TaskScheduler; fetchConfig blocks on an
 * encrypted, signed POST, decrypts the reply and passes it to OnlineConfigParser, which updates
 * the cache. The scheduler's listener then marks the cache ready and tells OnlineConfigManager2
 * the outcome: 1 for new data, 2 for unchanged data, 0 after giving up. Event reports take their
 * payload from the cache's A/B map, and failed reports are retried on the main thread until the
 * event's counter reaches 3.
 */
package app.onlineconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueueConfig;
import com.android.volley.Response;
import com.android.volley.ThreadPriorityEnum;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.common.common.HostConstants;
import com.common.common.utils.CryptoUtils;
import com.common.common.utils.AppLogger;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.log.GameLogger;
import org.json.JSONException;
import org.json.JSONObject;
import cipher.CipherKeyProvider;

import static app.onlineconfig.OnlineParamStorage.logOnlineParam;

/**
 * 在线参数同步器：负责请求服务器、解析、缓存、回调
 *
 */
public class OnlineConfigManager {
    private static final String CALLBACK_PATH = CipherKeyProvider.decodeString(new byte[]{}, new byte[]{});
    private static final String REQUEST_PATH = CipherKeyProvider.decodeString(new byte[]{}, new byte[]{});

    private final Context context;
    private final OnlineConfigCache cache;
    private final OnlineConfigManager2 callback;
    private final RequestQueue requestQueue;
    private final OnlineConfigParser parser;
    /**
     * Created by the first start call and reused afterwards; resetRequest does nothing while it is
     * null.
     */
    private TaskScheduler syncTask;
    private ParamProvider paramProvider;

    public OnlineConfigManager(Context context, OnlineConfigCache cache, OnlineConfigManager2 callback) {
        this.context = context;
        this.cache = cache;
        this.callback = callback;
        this.paramProvider = new ParamProvider();

        parser = new OnlineConfigParser(this, cache, callback);

        RequestQueueConfig requestQueueConfig = new RequestQueueConfig();
        // The queue gets a pool size of 1, and every request from this class, fetches and event
        // reports alike, goes through it.
        requestQueueConfig.setThreadPoolSize(1);
        requestQueue = Volley.newRequestQueue(context, requestQueueConfig);
        requestQueue.setThreadPriority(ThreadPriorityEnum.SLIGHT_HIGH);
    }

    /**
     * Serializes the ParamProvider parameters, which include the hash from the last stored
     * response, encrypts the JSON for ENCODE_DATA and signs the same plain JSON. future.get blocks
     * for up to 10 seconds, so this must not run on the main thread; timeouts, network errors and
     * interrupts are thrown to the TaskScheduler through fetchConfig.
     */
    private String fetchConfigSync(RequestQueue requestQueue) throws Exception {
        RequestFuture<String> future = RequestFuture.<String>newFuture();
        // 将参数 → JSON → 加密 → 签名
        Map<String, Object> paramsMap = paramProvider.buildParams(context, cache.getHash());
        String paramsJson = new Gson().toJson(paramsMap);
        logOnlineParam("" + paramsJson);
        String encryptData = CryptoUtils.encryptPrimary(paramsJson);
        String sign = CryptoUtils.digestString(paramsJson);
        // Only the ciphertext is URL-encoded; the query takes the form
        // "?ENCODE_DATA=<data>&sign=<sign>&scVer=1.1".
        String params = String.format(Locale.ENGLISH, "?ENCODE_DATA=%s&sign=%s&scVer=%s", URLEncoder.encode(encryptData, StandardCharsets.UTF_8), sign, "1.1");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, buildFullUrl(REQUEST_PATH + params), future, future) {
            @Override
            public String getBizName() {
                return HostConstants.REMOTECFG.getBizName();
            }

            @Override
            protected boolean useFrameworkEncryption() {
                return true;
            }
        };
        callback.setRelationId(stringRequest.getRequestUUID());
        stringRequest.setTag("OnlineConfigNewThread");
        stringRequest.setShouldCache(false);
        // Volley's 5-second timeout with no retries and no backoff; the 10-second wait on the
        // future is longer, so a timeout reaches the caller as an error instead of a wait expiry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5_000, 0, 0));
        requestQueue.add(stringRequest);
        String response = future.get(10, TimeUnit.SECONDS);
        response = OnlineParamStorage.decrypt(response);
        logOnlineParam("" + response);
        return response;
    }

    /**
     * The counter lives in abMap under the event key plus RETRY_SUFFIX. Starting from "0",
     * failures store 1, 2 and 3, each posting a retry 10 seconds later; the next failure sees 3
     * and removes the event and counter without persisting. That allows at most three retries
     * after the first report.
     */
    private void scheduleRetry(final String event, final String param) {
        logOnlineParam("【callback】" + event + " 10s 后重试上报。");
        int retry = cache.getRetryCount(event);
        if (retry < 3) {
            retry++;
            cache.setRetryCount(event, String.valueOf(retry));
            // The delayed retry runs on the main thread and only queues a new request, so no
            // network thread waits through the delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> reportRetry(event, param), 10_000);
        } else {
            cache.removeRetry(event, false);
        }
    }

    private void reportRetry(String event, String param) {
        reportEvent(event, param);
    }

    private ConfigResult fetchConfig() throws Exception {
        String response = fetchConfigSync(requestQueue);
        return parser.parse(context, response);
    }

    /**
     * Always uses the fixed config host in the code; the base URL stored in the cache is not
     * consulted here.
     */
    private String buildFullUrl(String suffix) {
        String url = "https://config.example:8608" + suffix;
        logOnlineParam("getFullUrl  curBaseUrl:" + url);
        return url;
    }

    /**
     * A null payload sends nothing and schedules no retry. On code "0000" the event is removed and
     * the remaining A/B map stored; any other code, a JSON error or a network error goes to
     * scheduleRetry. If decrypt returns null, neither branch runs and the event keeps its
     * in-memory counter.
     */
    private void reportEvent(final String event, final String params) {
        if (params != null) {
            String reportUrl = buildFullUrl(CALLBACK_PATH);
            String encryptData = CryptoUtils.encryptPrimary(params);
            String sign = null;
            try {
                // If signing throws, the request is still sent, and the null sign is formatted
                // into the URL as the text "null".
                sign = CryptoUtils.digestString(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            reportUrl += String.format(Locale.ENGLISH, "?ENCODE_DATA=%s&sign=%s", URLEncoder.encode(encryptData, StandardCharsets.UTF_8), sign);
            logOnlineParam("【callback】上报事件名称 = " + event + "" + params + "" + reportUrl);
            final Request<String> request = new StringRequest(Request.Method.POST, reportUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String json = OnlineParamStorage.decrypt(response);
                            logOnlineParam("【callback】json解密成功：" + json);
                            if (json != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    String code = jsonObject.getString("code");
                                    if ("0000".equals(code)) {
                                        cache.removeRetry(event, true);
                                        logOnlineParam("【callback】" + event + " 上报成功，移除缓存。");
                                    } else {
                                        scheduleRetry(event, params);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    scheduleRetry(event, params);
                                }
                            }
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            scheduleRetry(event, params);
                        }
                    }) {
                @Override
                public String getBizName() {
                    return HostConstants.REMOTECFG.getBizName();
                }

                @Override
                protected boolean useFrameworkEncryption() {
                    return true;
                }
            };
            request.setTag("OnlineConfigNewCallbackThread");
            requestQueue.add(request);
        }
    }

    /**
     * Restarts only when a task exists and is idle, or when forced; the provider is reset between
     * stop and start, so the restarted fetch builds fresh parameters. Returns false before the
     * first start.
     */
    public boolean resetRequest(boolean isForce) {
        logOnlineParam("重置在线参数请求");
        //检查在线参数请求任务是否在执行
        if (syncTask != null && (!syncTask.isExecuting() || isForce)) {
            syncTask.stop();
            if (paramProvider != null) {
                paramProvider.reset();
            }
            syncTask.start();
            return true;
        }
        return false;
    }

    /**
     * The task and its listener are built once; later calls only start the existing task again.
     */
    public void start() {
        GameLogger.logError(GameLogger.logTagMain);
        if (syncTask == null) {
            syncTask = new TaskScheduler(() -> fetchConfig());
            syncTask.setListener(new TaskScheduler.SchedulerListener() {
                @Override
                public void onRetry(int runCount) {
                    logOnlineParam("同步失败，重试runCount:" + runCount + "" + System.currentTimeMillis());
                }

                @Override
                public void onGiveUp() {
                    logOnlineParam("同步失败，重复" + syncTask.getRetryCount() + "");
                    callback.onOnlineParamLoaded(0);
                    callback.reportLoadFailure();
                }

                @Override
                public void onStart() {
                    logOnlineParam("在线参数请求任务开始执行~");
                    callback.reportStart();
                }

                @Override
                public void onResult(ConfigResult result) {
                    // The scheduler's retry count is passed on to the success report.
                    int retryCount = syncTask.getRetryCount();
                    logOnlineParam("" + retryCount + "");
                    callback.reportLoadSuccess(retryCount);
                    cache.markReady();
                    // 2 tells the callback the server reported the stored parameters unchanged; 1
                    // means new parameters were saved.
                    callback.onOnlineParamLoaded(result.cached ? 2 : 1);
                    GameLogger.logInfo(GameLogger.logTagMain);
                }
            });
        }
        syncTask.start();
    }

    /**
     * Plain GET without framework encryption, counted under the CDN business name, with the same
     * 5-second timeout and 10-second wait; it blocks, so call it off the main thread.
     */
    public String fetchUrl(String url) throws Exception {
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, url,
                future,
                future) {
            @Override
            protected boolean useFrameworkEncryption() {
                return false;
            }

            @Override
            public String getBizName() {
                return HostConstants.CDN.getBizName();
            }
        };
        request.setTag("OnlineConfigNewThread");
        request.setRetryPolicy(new DefaultRetryPolicy(5_000, 0, 0));
        requestQueue.add(request);
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * 上报未完成的事件
     */
    public void reportPendingEvents() {
        // These are the keys of the last parsed A/B JSON; events added to abMap later by other
        // paths are not visited here.
        List<String> keys = cache.getRetryKeys();
        if (keys != null) {
            for (String key : keys) {
                reportEventIfRegistered(key);
            }
        }
    }

    /**
     * Only keys present in the A/B map are reported. An existing counter marks the event as
     * already in progress, so it is only logged and no second report starts. Otherwise the counter
     * is set to "0" before sending, e.g. {"evt":"{...}"} gains "evt_RETRY_COUNT":"0" and the
     * event's value is sent as the payload.
     */
    public void reportEventIfRegistered(String eventKey) {
        Map<String, String> abMap = cache.getAllAb();
        if (abMap != null && abMap.containsKey(eventKey)) {
            if (AppLogger.isLogEnabled()) {
                logOnlineParam("【callback】匹配到事件名称 = " + eventKey);
            }
            String retryKey = eventKey + OnlineConfigCache.RETRY_SUFFIX;
            if (abMap.containsKey(retryKey)) {
                if (AppLogger.isLogEnabled()) {
                    logOnlineParam("匹配到事件名称 = " + eventKey + " 当前重试次数 = " + abMap.get(retryKey));
                }
            } else {
                if (AppLogger.isLogEnabled()) {
                    logOnlineParam("【callback】上报事件名称 = " + eventKey);
                }
                abMap.put(retryKey, "0");
                reportEvent(eventKey, abMap.get(eventKey));
            }
        }
    }

}
