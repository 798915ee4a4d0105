/*
 * Reads and writes typed values in private preference files. The context overloads and
 * getLong/setLong use the one default file, and the tag overloads use one file per tag. Every read
 * goes through a type-checked lookup, and every write is applied asynchronously with apply().
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.common.UserAppHelper;

/**
 * The app's preference store. A value stored under a key with another type reads as the default
 * (blanked keys meet under ""). Tagged values live in a preference file named by the tag.
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "common_prefs";
    private static final SharedPreferencesUtil INSTANCE = new SharedPreferencesUtil();

    public static SharedPreferencesUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A null context falls back to the application from UserAppHelper, which is how the
     * context-less overloads, passing null, reach a file.
     */
    private static SharedPreferences prefs(Context context, String name) {
        if (context == null) {
            context = UserAppHelper.getApplication();
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The value under the key if it has the type asked for, else the default. */
    private static <T> T read(SharedPreferences prefs, String key, Class<T> type, T defValue) {
        // Reading through getAll() rather than a typed getter avoids a ClassCastException: an int
        // 5 stored under "k" makes getString("k", "x") return "x".
        Object value = prefs.getAll().get(key);
        // A missing key gives null, which fails isInstance, so it also yields the default.
        return type.isInstance(value) ? type.cast(value) : defValue;
    }

    public String getString(Context context, String key, String defValue) {
        return read(prefs(context, PREFS_NAME), key, String.class, defValue);
    }

    public void setString(Context context, String key, String value) {
        prefs(context, PREFS_NAME).edit().putString(key, value).apply();
    }

    public int getInt(Context context, String key, int defValue) {
        // Integer.class matches only values written with putInt, so a value written with putLong
        // reads as defValue here.
        return read(prefs(context, PREFS_NAME), key, Integer.class, defValue);
    }

    public void setInt(Context context, String key, int value) {
        prefs(context, PREFS_NAME).edit().putInt(key, value).apply();
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return read(prefs(context, PREFS_NAME), key, Boolean.class, defValue);
    }

    public void setBoolean(Context context, String key, boolean value) {
        prefs(context, PREFS_NAME).edit().putBoolean(key, value).apply();
    }

    /**
     * The overloads without a context pass null, so they use the application context and the same
     * default file.
     */
    public String getString(String key, String defValue) {
        return getString(null, key, defValue);
    }

    public void setString(String key, String value) {
        setString(null, key, value);
    }

    public int getInt(String key, int defValue) {
        return getInt(null, key, defValue);
    }

    public void setInt(String key, int value) {
        setInt(null, key, value);
    }

    /**
     * Routing through the tag methods with PREFS_NAME stores longs in the same file as the other
     * default values.
     */
    public long getLong(String key, long defValue) {
        return getLongWithTag(PREFS_NAME, key, defValue);
    }

    public void setLong(String key, long value) {
        setLongWithTag(PREFS_NAME, key, value);
    }

    /**
     * The tag is the preference file's name, so each distinct tag is its own file.
     */
    public long getLongWithTag(String tag, String key, long defValue) {
        return read(prefs(null, tag), key, Long.class, defValue);
    }

    public void setLongWithTag(String tag, String key, long value) {
        prefs(null, tag).edit().putLong(key, value).apply();
    }

    public String getStringWithTag(String tag, String key, String defValue) {
        return read(prefs(null, tag), key, String.class, defValue);
    }

    public void setStringWithTag(String tag, String key, String value) {
        prefs(null, tag).edit().putString(key, value).apply();
    }

    public boolean getBooleanWithTag(String tag, String key, boolean defValue) {
        return read(prefs(null, tag), key, Boolean.class, defValue);
    }

    public void setBooleanWithTag(String tag, String key, boolean value) {
        prefs(null, tag).edit().putBoolean(key, value).apply();
    }
}
