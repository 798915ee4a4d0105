/*
 * Process-wide in-memory cache. saveIntent stores the launch intent and copies its extras into the
 * "intent" config map, getConfigMap reads maps by key, and clearLocalData empties everything and
 * starts a new session id.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The session's in-memory cache: the launch intent, config maps by key and the session id. */
public class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    /**
     * A ConcurrentHashMap, so a null key throws NullPointerException in getConfigMap or
     * removeCacheKey.
     */
    private final Map<String, Map<String, Object>> configMaps = new ConcurrentHashMap<>();
    private Intent savedIntent;
    /**
     * A new random id for each process and after each clearLocalData call.
     */
    private String sessionId = UUID.randomUUID().toString();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public void saveIntent(Intent intent) {
        savedIntent = intent;
        // An intent without extras still replaces savedIntent but leaves any earlier "intent" map
        // in place.
        if (intent != null && intent.getExtras() != null) {
            Map<String, Object> extras = new HashMap<>();
            for (String key : intent.getExtras().keySet()) {
                extras.put(key, intent.getExtras().get(key));
            }
            configMaps.put("intent", extras);
        }
    }

    public Map<String, Object> getConfigMap(String key) {
        return configMaps.get(key);
    }

    public void removeCacheKey(String key) {
        configMaps.remove(key);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void clearLocalData(Context context) {
        configMaps.clear();
        savedIntent = null;
        // A new id after clearing, so data reported afterwards falls under a different session.
        sessionId = UUID.randomUUID().toString();
    }
}
