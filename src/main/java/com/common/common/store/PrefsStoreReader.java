/*
 * Read-only access to the "CMStore" shared-preferences file, opened through the context of the
 * callback given to CMStore.init.
 */
package com.common.common.store;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads values that older versions kept in the CMStore file, under "<prefs file>_<key>". */
public class PrefsStoreReader {
    /**
     * Dereferences CMStore.callback, so every getter throws NullPointerException if it is called
     * before CMStore.init.
     */
    private static SharedPreferences store() {
        return CMStore.callback.getContext().getSharedPreferences("CMStore", Context.MODE_PRIVATE);
    }

    /**
     * For example, "game" and "level" give "game_level".
     */
    public static String buildLegacyKey(String prefsFile, String key) {
        return prefsFile + "_" + key;
    }

    /**
     * The only method that checks for a missing callback; it returns false instead of throwing.
     */
    public static boolean hasKey(String key) {
        return CMStore.callback != null && store().contains(key);
    }

    public static String getString(String key, String defValue) {
        return store().getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return store().getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return store().getBoolean(key, defValue);
    }
}
