package app.onlineconfig;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import static app.onlineconfig.OnlineParamStorage.logOnlineParam;

/** Params kept on the CDN: a reply's "ossUrl" names a JSON object of params, fetched and merged into its paramValueMap. */
class OssHelper {
    static final String KEY_OSS_URL = "ossUrl";
    private final OnlineConfigManager manager;
    private final OnlineConfigManager2 callback;

    OssHelper(OnlineConfigManager manager, OnlineConfigManager2 callback) {
        this.manager = manager;
        this.callback = callback;
    }

    boolean processOss(Context context, JsonObject res) {
        if (!res.has(KEY_OSS_URL)) {
            return true;
        }
        String url = res.get(KEY_OSS_URL).getAsString();
        long start = SystemClock.elapsedRealtime();
        boolean success = false;
        try {
            JsonObject oss = JsonParser.parseString(manager.fetchUrl(url)).getAsJsonObject();
            JsonObject params = res.getAsJsonObject(OnlineConfigCache.KEY_PARAM);
            for (String key : oss.keySet()) {
                params.add(key, oss.get(key));
            }
            success = true;
        } catch (Exception e) {
            logOnlineParam("OSS: " + e);
        }
        callback.reportOssEvent(success, Uri.parse(url).getHost(), "", 1, (int) (SystemClock.elapsedRealtime() - start));
        return success;
    }

    /** The OSS part keeps no copy of the params: they are merged into the reply before they are stored. */
    static void updateParamMap(Map<String, String> paramMap) {
    }
}
