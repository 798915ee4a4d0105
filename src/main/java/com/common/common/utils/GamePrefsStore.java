/*
 * Keeps game save values in two SharedPreferences files and falls back to a legacy store through
 * PrefsStoreReader. Reads check the user file, then Cocos2dxPrefsFile, then the legacy key, and
 * return the caller's default only when none of them has the key. Writes go to both files and
 * never to the legacy store, so once a key is written it is served from the user file.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.common.store.PrefsStoreReader;

/**
 * 游戏存档双写封装，读取优先顺序：User存档 -> Cocos存档 -> 旧存档。
 */
public class GamePrefsStore {
    private static volatile GamePrefsStore instance;

    private SharedPreferences userPrefs;
    private SharedPreferences cocosPrefs;

    /**
     * Uses application-context preferences, so the singleton does not keep the first caller's
     * Activity alive; mode 0 is private.
     */
    private GamePrefsStore(Context context) {
        cocosPrefs = context.getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", 0);
        userPrefs = context.getApplicationContext().getSharedPreferences("GameUserPrefsFile", 0);
    }

    /**
     * Double-checked locking on the volatile field builds one instance, and contexts passed on
     * later calls are ignored.
     */
    public static GamePrefsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (GamePrefsStore.class) {
                if (instance == null) {
                    instance = new GamePrefsStore(context);
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        if (userPrefs.contains(key)) {
            return userPrefs.getString(key, null);
        }
        if (cocosPrefs.contains(key)) {
            return cocosPrefs.getString(key, null);
        }
        // The legacy store is consulted only when neither file has the key, and its own default
        // handling then applies.
        String oldKey = PrefsStoreReader.buildLegacyKey("Cocos2dxPrefsFile", key);
        if (PrefsStoreReader.hasKey(oldKey)) {
            return PrefsStoreReader.getString(oldKey, defaultValue);
        }
        return defaultValue;
    }

    public void putString2(String key, String value) {
        // apply writes in the background, so the two files are updated one after the other and not
        // atomically.
        userPrefs.edit().putString(key, value).apply();
        cocosPrefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        if (userPrefs.contains(key)) {
            return userPrefs.getInt(key, defaultValue);
        }
        if (cocosPrefs.contains(key)) {
            return cocosPrefs.getInt(key, defaultValue);
        }
        String oldKey = PrefsStoreReader.buildLegacyKey("Cocos2dxPrefsFile", key);
        if (PrefsStoreReader.hasKey(oldKey)) {
            return PrefsStoreReader.getInt(oldKey, defaultValue);
        }
        return defaultValue;
    }

    public void putInt2(String key, int value) {
        userPrefs.edit().putInt(key, value).apply();
        cocosPrefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (userPrefs.contains(key)) {
            return userPrefs.getBoolean(key, false);
        }
        if (cocosPrefs.contains(key)) {
            return cocosPrefs.getBoolean(key, defaultValue);
        }
        String oldKey = PrefsStoreReader.buildLegacyKey("Cocos2dxPrefsFile", key);
        if (PrefsStoreReader.hasKey(oldKey)) {
            return PrefsStoreReader.getBoolean(oldKey, defaultValue);
        }
        return defaultValue;
    }

    public void putBoolean2(String key, boolean value) {
        userPrefs.edit().putBoolean(key, value).apply();
        cocosPrefs.edit().putBoolean(key, value).apply();
    }
}
