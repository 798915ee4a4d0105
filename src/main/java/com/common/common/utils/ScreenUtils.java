package com.common.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/** App and time helpers of the common layer. */
public class ScreenUtils {
    private static final Random RANDOM = new Random();
    private static boolean crashReporting = true;

    /** Whole calendar days from one time to another, in the device's time zone. */
    public static int daysBetween(long from, long to) {
        return (int) ((startOfDay(to) - startOfDay(from)) / (24L * 60 * 60 * 1000));
    }

    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() + calendar.get(Calendar.DST_OFFSET);
    }

    public static String formatTime(long time, SimpleDateFormat format, TimeZone timeZone) {
        format.setTimeZone(timeZone);
        return format.format(new Date(time));
    }

    /** The bytes of a Base64 text; null when it is empty or not Base64. */
    public static byte[] getBytes(String data) {
        try {
            return AesCipherUtil.decodeBase64(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** MD5 of the app's signing certificate, upper-case hex; "" when it can't be read. */
    public static String getAppSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getChannelId(Context context) {
        return String.valueOf(ChannelUtil.getInstance().getChannelId());
    }

    /** The main process is named after the package. */
    public static String getMainProcessName(Context context) {
        return context.getApplicationInfo().processName != null
                ? context.getApplicationInfo().processName : context.getPackageName();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** A random number from min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    /** The app's name as test-mode file names use it: the given name, else the package name. */
    public static String resolveAppName(String appName, Context context) {
        return appName == null || appName.isEmpty() ? context.getPackageName() : appName;
    }

    public static void setCrashReporting(boolean enabled) {
        crashReporting = enabled;
    }
}
