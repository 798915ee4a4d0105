/*
 * Keeps the online parameter map and the A/B map in memory, backed by encrypted strings in the
 * "onlineSp2" preference group, plus a request hash, a server-time anchor and a base URL. The maps
 * are loaded lazily from storage by getParam or getParamsMap, or rebuilt when saveNewConfig or
 * applyCache store a new response; every path ends in parseAbConfig, which fills paramMap and then
 * hands the A/B JSON to parseRetryKeys. The A/B map also serves as the pending-event table: each
 * key is an event whose value is its report payload, and the same key plus RETRY_SUFFIX holds the
 * number of attempts so far.
 */
package app.onlineconfig;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.common.common.UserAppHelper;
import com.common.common.utils.ProcessInfoUtils;
import com.common.common.utils.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cipher.CipherKeyProvider;
import statistics.EventFilter;

import static app.onlineconfig.OnlineParamStorage.logOnlineParam;

public class OnlineConfigCache {
    static final String K_PARAMS_V2 = "onlineJson2";
    static final String K_PARAMS_AB = "onlineJsonAb";
    static final String K_REQ_HASH = "REQUEST_HASH_KEY";
    /**
     * Appended to an event key to name its retry counter in abMap, so "evt" is counted under
     * "evt_RETRY_COUNT"; removeRetry strips such keys before persisting.
     */
    static final String RETRY_SUFFIX = "_RETRY_COUNT";
    static final String KEY_CODE = "code";
    static final String KEY_PARAM = "paramValueMap";
    static final String KEY_AB = "abValueMap";
    static final String KEY_RESULT_CACHE = "resultCache";
    static final String KEY_HASH = "resultHashCode";
    static final String KEY_UNIX_TIME = "unixTimeStamp";
    static final String KEY_ZONE_TIME = "zoneTime";


    private final static String K_SERVER_TIME = CipherKeyProvider.decodeString(new byte[]{}, new byte[]{});
    private final static String K_LOCAL_TIME = CipherKeyProvider.decodeString(new byte[]{}, new byte[]{});
    private final static String K_BASE_URL = CipherKeyProvider.decodeString(new byte[]{}, new byte[]{});

    /**
     * Keys of the last parsed A/B JSON in object order; getRetryKeys hands out this live list and
     * removeRetry shrinks it.
     */
    private List<String> retryKeys = new ArrayList<>(4);
    private volatile boolean ready = false;
    /**
     * Null means nothing has been loaded yet; getParam and getParamsMap test for null to trigger
     * the first load.
     */
    private ConcurrentHashMap<String, String> paramMap;
    /**
     * Stays null until parseRetryKeys sees valid, non-empty A/B JSON, so getRetryCount,
     * setRetryCount and removeRetry need such a parse to have happened.
     */
    private ConcurrentHashMap<String, String> abMap;
    /**
     * Server timestamp paired with localTime, the elapsedRealtime reading taken when it arrived;
     * null means not yet read from preferences.
     */
    private Long serverTime;
    private Long localTime;

    private String hash;

    private String baseUrl;



    /**
     * Builds a new abMap holding every key of the JSON with its getAsString value and refills
     * retryKeys in the same order. Empty input, JSON that is not an object, or any error while
     * converting (a value that is not a primitive can make getAsString throw) falls through to
     * clearing the existing map and list, so old A/B entries do not survive a failed parse.
     */
    private void parseRetryKeys(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                JsonObject values = new JsonParser().parse(json).getAsJsonObject();
                if (values != null) {
                    // A new map is assigned rather than cleared, so a map obtained earlier from
                    // getAllAb keeps its old entries.
                    abMap = new ConcurrentHashMap<>(4);
                    retryKeys.clear();
                    for (String key : values.keySet()) {
                        retryKeys.add(key);
                        abMap.put(key, values.get(key).getAsString());
                    }
                    logOnlineParam(abMap.toString());
                    return;
                }
            }
        } catch (Exception e) {
            logOnlineParam("解析AB配置出现异常");
        }
        if (abMap != null) {
            abMap.clear();
        }
        if (retryKeys != null) {
            retryKeys.clear();
        }
    }

    /**
     * Rebuilds paramMap, then the A/B state, then passes paramMap to OssHelper. Empty or "{}"
     * parameter JSON leaves paramMap as it was (an empty map if it was null); a parse or cast
     * failure empties it. Primitive values keep their string form and objects or arrays their JSON
     * text, so {"a":1,"b":[2]} gives a → "1" and b → "[2]".
     */
    private void parseAbConfig(String paramsJson, String abJson) {
        if (paramMap == null) {
            paramMap = new ConcurrentHashMap<>();
        }
        if (!TextUtils.isEmpty(paramsJson) && !"{}".equals(paramsJson)) {
            try {
                JsonObject params = (JsonObject) new JsonParser().parse(paramsJson);
                paramMap.clear();
                for (String key : params.keySet()) {
                    String value = "";
                    JsonElement e = params.get(key);
                    if (e != null && e.isJsonPrimitive()) {
                        value = e.getAsString();
                    } else if (e != null) {
                        value = e.toString();
                    }
                    if (value != null && null != key) {
                        paramMap.put(key, value);
                    }
                }
                EventFilter.getInstance().setFilter(params.get("nds_event_filter"));
            } catch (Exception e) {
                paramMap.clear();
            }
        }
        parseRetryKeys(abJson);
        OssHelper.updateParamMap(paramMap);
    }

    /**
     * Every stored map goes through this encrypt-and-write pair with loadString, under the same
     * "onlineSp2" tag.
     */
    private void saveString(String key, String value) {
        String encryptValue = OnlineParamStorage.encrypt(value);
        SharedPreferencesUtil.getInstance().setStringWithTag("onlineSp2",key,encryptValue);
    }

    /**
     * Reads preferences once and keeps the value; 0 means no anchor has been stored.
     */
    private long getLocalTimeStored() {
        if (localTime == null) {
            localTime = SharedPreferencesUtil.getInstance().getLong(K_LOCAL_TIME, 0L);
        }
        return localTime;
    }

    private static String loadString(String key) {
       String stored = SharedPreferencesUtil.getInstance().getStringWithTag("onlineSp2",key,"");
       return OnlineParamStorage.decryptIfPrefixed(stored);
    }

    public void markReady() {
        ready = true;
        OnlineParamStorage.logOnlineParam("通知在线参数已经拿到, 结果:" + true);
    }

    /**
     * The first call loads and decrypts both stored JSON strings before looking up the key. A
     * missing key or any exception returns "" rather than null.
     */
    public String getParam(String key) {
        String value = "";
        try {
            if (paramMap == null) {
                parseAbConfig(loadString(K_PARAMS_V2), loadString(K_PARAMS_AB));
            }
            if (paramMap.containsKey(key)) {
                value = paramMap.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the live map, not a copy; OnlineConfigManager writes retry counters into it. May be
     * null before any A/B data is parsed.
     */
    public Map<String, String> getAllAb() {
        return abMap;
    }

    /**
     * A null object stores an empty string, which makes the next load clear the A/B state.
     */
    public void saveAbParams(JsonObject abParams) {
        if (abParams != null) {
            OnlineParamStorage.logOnlineParam("" + abParams);
            saveString(K_PARAMS_AB, abParams.toString());
        } else {
            saveString(K_PARAMS_AB, "");
        }
    }

    /**
     * Same lazy load as getParam, but returns a copy, so callers can change it without touching
     * the cache.
     */
    public HashMap<String, String> getParamsMap() {
        if (paramMap == null) {
            parseAbConfig(loadString(K_PARAMS_V2), loadString(K_PARAMS_AB));
        }
        return new HashMap<>(paramMap);
    }

    /**
     * The counter is a decimal string written by setRetryCount or as "0" by OnlineConfigManager,
     * so "2" gives 2; no entry gives 0.
     */
    public int getRetryCount(String event) {
        String key = event + RETRY_SUFFIX;
        String count = abMap.get(key);
        if (count != null) {
            return Integer.parseInt(count);
        }
        return 0;
    }

    /**
     * Stamps paramObj in place with "_cur_req_ver" from the app metadata, stores the A/B and
     * parameter strings, then parses those same strings so memory matches storage.
     */
    public void saveNewConfig(Context context, JsonObject paramObj, JsonObject abValue) {
        paramObj.addProperty("_cur_req_ver", ProcessInfoUtils.getInstance().getMetaData(context));
        String params = paramObj.toString();
        saveAbParams(abValue);
        saveString(K_PARAMS_V2, params);
        parseAbConfig(params, abValue == null ? "" : abValue.toString());
        logOnlineParam("请求缓存不生效，保存下发的参数配置");
    }

    /**
     * Only a non-empty stored value replaces hash, so an empty store leaves the current hash in
     * place.
     */
    public void loadCachedHash() {
        String hashValue = SharedPreferencesUtil.getInstance().getStringWithTag("onlineSp2",K_REQ_HASH,"");
        if (!TextUtils.isEmpty(hashValue)) {
            hash = hashValue;
            logOnlineParam("getCachedRequestHash hashValue:" + hashValue);
        }
    }

    /**
     * Stores the server timestamp together with the elapsedRealtime of the same moment; a null
     * element keeps the previous anchor.
     */
    public void saveServerTime(JsonElement time) {
        if (time != null) {
            serverTime = time.getAsLong();
            localTime = SystemClock.elapsedRealtime();
            SharedPreferencesUtil.getInstance().setLong(K_SERVER_TIME, serverTime);
            SharedPreferencesUtil.getInstance().setLong(K_LOCAL_TIME, localTime);
        }
    }

    public long getServerTime() {
        if (serverTime == null) {
            serverTime = SharedPreferencesUtil.getInstance().getLong(K_SERVER_TIME, 0L);
        }
        return serverTime;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * With both values zeroed in memory and storage, getServerTimeNow returns 0 until the next
     * saveServerTime.
     */
    public void clearTimes() {
        localTime = serverTime = 0L;
        SharedPreferencesUtil.getInstance().setLong(K_SERVER_TIME, 0L);
        SharedPreferencesUtil.getInstance().setLong(K_LOCAL_TIME, 0L);
    }

    public void setHash(String hashCode) {
        hash = hashCode;
        SharedPreferencesUtil.getInstance().setStringWithTag("onlineSp2",K_REQ_HASH, hashCode);
    }

    /**
     * Adds the realtime elapsed since the anchor to the stored server time: server 1,000,000 saved
     * at elapsedRealtime 50,000, read at 53,500, gives 1,003,500. elapsedRealtime counts from
     * boot, so a stored reading of 0 or one above the current reading, as after a reboot, clears
     * the anchor and returns 0.
     */
    public long getServerTimeNow() {
        long server = getServerTime();
        if (server == 0) {
            return 0;
        }
        long local = SystemClock.elapsedRealtime();
        long localTime = this.getLocalTimeStored();
        if (localTime == 0 || localTime > local) {
            clearTimes();
            return 0;
        }
        return server + (local - localTime);
    }

    public List<String> getRetryKeys() {
        return this.retryKeys;
    }

    /**
     * Runs when the server reports the parameters unchanged: re-reads the stored parameter JSON,
     * restamps "_cur_req_ver" and stores it again with the new A/B object. If the stored text is
     * empty or not an object, the parse or cast throws before anything is saved, and the exception
     * is only logged.
     */
    public void applyCache(Context context, JsonObject abValue) {
        final String cacheJson = loadString(K_PARAMS_V2);
        try {
            JsonObject paramsJsonObject = (JsonObject) new JsonParser().parse(cacheJson);
            paramsJsonObject.addProperty("_cur_req_ver", ProcessInfoUtils.getInstance().getMetaData(context));
            String params = paramsJsonObject.toString();
            saveAbParams(abValue);
            saveString(K_PARAMS_V2, params);
            parseAbConfig(params, abValue == null ? "" : abValue.toString());
            logOnlineParam("请求缓存生效中，缓存参数配置 = " + params);
        } catch (Exception ignored) {
            logOnlineParam("请求缓存生效中，本地配置合并版本号失败, exception:" + ignored.getMessage());
        }
    }

    public String getHash() {
        return hash;
    }

    /**
     * Drops the event and its counter from memory. With isRemoveAbMap true, the remaining map is
     * stored with every counter key removed, so a reload starts each pending event with no
     * counter.
     */
    public void removeRetry(String event, boolean isRemoveAbMap) {
        abMap.remove(event);
        retryKeys.remove(event);
        abMap.remove(event + RETRY_SUFFIX);
        if (isRemoveAbMap) {
            JsonObject saved = new Gson().toJsonTree(abMap).getAsJsonObject();
            for (String key : abMap.keySet()) {
                if (key.endsWith(RETRY_SUFFIX)) {
                    saved.remove(key);
                }
            }
            saveString(K_PARAMS_AB, saved.toString());
        }
    }

    /**
     * Counters are held only in memory; removeRetry leaves them out when it persists.
     */
    public void setRetryCount(String event, String count) {
        String key = event + RETRY_SUFFIX;
        abMap.put(key, count);
    }

    /**
     * Cached after the first read; an empty string is returned as null so callers can test for
     * absence.
     */
    public String getBaseUrl() {
        if (baseUrl == null) {
            baseUrl = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(),K_BASE_URL, "");
        }
        return TextUtils.isEmpty(baseUrl) ? null : baseUrl;
    }

    /**
     * The value is kept in memory and stored in preferences together.
     */
    public void saveBaseUrl(JsonElement u) {
        if (u != null) {
            String value = u.getAsString();
            if (value != null) {
                baseUrl = value;
                SharedPreferencesUtil.getInstance().setString(UserAppHelper.getApplication(),K_BASE_URL, value);
            }
        }
    }
}
