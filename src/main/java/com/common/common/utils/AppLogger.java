package com.common.common.utils;

import android.util.Log;

import com.common.common.ChannelConfig;

/** The common layer's log: debug output only when the debug flag is set; errors and warnings always. */
public class AppLogger {
    private static final String TAG = "COM-AppLogger";
    public static boolean debugEnabled = ChannelConfig.defaultDebugMode;
    /** Where test mode keeps its channel files; empty: the default place on external storage. */
    public static String testFilePath = "";

    public static boolean isLogEnabled() {
        return debugEnabled;
    }

    /** Test mode (channel files on external storage) goes with the debug flag. */
    public static boolean isTestMode() {
        return debugEnabled;
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String msg) {
        error(TAG, msg);
    }
}
