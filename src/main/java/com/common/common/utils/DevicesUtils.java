/*
 * Static device facts read from Build fields and Android system services. Methods without a
 * Context parameter use UserAppHelper.getApplication, so that application must be set first. Only
 * getImei and getDeviceInfo catch failures, returning "" and "{}"; the other methods let
 * exceptions propagate.
 */
package com.common.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.common.common.UserAppHelper;

import org.json.JSONObject;

import java.io.File;

/** Device facts the common layer reports. */
public class DevicesUtils {

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings may return null, which is mapped to "".
        return id == null ? "" : id;
    }

    /** The device id the app reports: the Android id. */
    public static String getDeviceId() {
        return getAndroidId(UserAppHelper.getApplication());
    }

    /** The IMEI; "" when the app may not read it. */
    public static String getImei() {
        try {
            TelephonyManager manager = (TelephonyManager) UserAppHelper.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            // Reading the IMEI needs phone-state permission; without it a SecurityException is
            // thrown, and the catch turns it into "".
            String imei = manager.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceInfo(boolean useJson) {
        String os = "Android " + Build.VERSION.RELEASE;
        if (!useJson) {
            // Plain form, e.g. "<maker> <model>;Android 14".
            return getDeviceName() + ";" + os;
        }
        try {
            // JSON form with the keys "device" and "os"; any failure while building it gives "{}".
            return new JSONObject().put("device", getDeviceName()).put("os", os).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static String getDeviceSerial(Context context) {
        return Build.SERIAL;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = telephony(context);
        // The operator code as MCC plus MNC digits, or "" when there is no telephony service.
        return tm == null ? "" : tm.getNetworkOperator();
    }

    public static String getSimOperator(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? "" : tm.getSimOperator();
    }

    /** "WIFI", "MOBILE", another network's type name, or "NONE". */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) UserAppHelper.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected is reported as "NONE", the same as having no
        // network at all.
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    /** The country of the app's current configuration, e.g. "US". */
    public static String getCountry(Context context) {
        // Uses the first locale of the configuration; the result is "" when that locale has no
        // region.
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    /**
     * Each call queries the activity manager again, so total and available memory are two separate
     * snapshots.
     */
    static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** Total and available memory in bytes. */
    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem;
    }

    public static long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem;
    }

    public static boolean isRooted() {
        // Looks for an su binary in three system directories and returns true at the first one
        // found.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
