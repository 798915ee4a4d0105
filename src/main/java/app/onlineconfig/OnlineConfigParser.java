/*
 * Turns a decrypted config response into cache updates and a ConfigResult(success, cached). Server
 * time and the base URL are saved from every parsed response before the code is checked; only code
 * "0000" goes on. A parameter map marked resultCache "same" reuses the stored parameters through
 * applyCache, and any other map must first pass OssHelper before the new hash and config are
 * saved.
 */
package app.onlineconfig;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static app.onlineconfig.OnlineParamStorage.logOnlineParam;

public class OnlineConfigParser {
    private final OnlineConfigCache cache;
    private final OssHelper ossHelper;

    public OnlineConfigParser(OnlineConfigManager manager, OnlineConfigCache cache, OnlineConfigManager2 callback) {
        this.cache = cache;
        this.ossHelper = new OssHelper(manager, callback);
    }

    /**
     * True only for the exact string "same"; an absent field counts as not cached.
     */
    private boolean isResultCached(JsonObject paramValueObj) {
        if (paramValueObj.has(OnlineConfigCache.KEY_RESULT_CACHE)) {
            return "same".equals(paramValueObj.get(OnlineConfigCache.KEY_RESULT_CACHE).getAsString());
        }
        return false;
    }

    private void saveHash(JsonObject jsonObject) {
        if (jsonObject.has(OnlineConfigCache.KEY_HASH)) {
            String hashValue = jsonObject.get(OnlineConfigCache.KEY_HASH).getAsString();
            if (!TextUtils.isEmpty(hashValue)) {
                cache.setHash(hashValue);
            }
            logOnlineParam("保存下发的参数配置，hash = " + hashValue);
        }
    }

    /**
     * A missing code or a missing parameter map throws, and that exception, like malformed JSON,
     * is logged and gives success false. A code other than "0000" gives (false, false).
     */
    ConfigResult parse(Context context, String response) {
        boolean success = false;
        boolean cached = false;
        try {
            JsonObject res = new JsonParser().parse(response).getAsJsonObject();
            cache.saveServerTime(res.get(OnlineConfigCache.KEY_UNIX_TIME));
            cache.saveBaseUrl(res.get(OnlineConfigCache.KEY_ZONE_TIME));
            JsonElement code = res.get(OnlineConfigCache.KEY_CODE);
            if (code.isJsonPrimitive()) {
                String codeKey = code.getAsJsonPrimitive().getAsString();
                logOnlineParam("" + codeKey);
                if ("0000".equals(codeKey)) {
                    JsonElement abObj = res.get(OnlineConfigCache.KEY_AB);
                    JsonObject abValue = abObj != null ? abObj.getAsJsonObject() : null;
                    JsonObject paramObj = (JsonObject) res.get(OnlineConfigCache.KEY_PARAM);
                    cached = isResultCached(paramObj);
                    if (cached) {
                        cache.applyCache(context, abValue);
                    } else {
                        // An OSS failure returns before saveHash, so the next request still sends
                        // the previous hash and the new config is not stored.
                        if (!ossHelper.processOss(context, res)) {
                            logOnlineParam("请求OSS过程出现异常，本次请求不生效。");
                            return new ConfigResult(false, false);
                        }
                        saveHash(res);
                        cache.saveNewConfig(context, paramObj, abValue);
                    }
                    success = true;
                }
            }
        } catch (Exception e) {
            logOnlineParam("" + e);
        }
        return new ConfigResult(success, cached);
    }

}
