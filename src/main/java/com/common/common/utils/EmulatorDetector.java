/*
 * Reports whether the device looks like an emulator by combining three checks on Build constants
 * and PackageManager features; isEmulator returns true as soon as any check passes.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class EmulatorDetector {

    /**
     * 是否可疑设备
     *
     * @return
     */
    public static boolean isSuspiciousDevice() {
        // The device name is compared, ignoring case, against a fixed list, and only when the
        // manufacturer matches a fixed value.
        if ("".equalsIgnoreCase(Build.MANUFACTURER)) {
            String device = Build.DEVICE;
            if ("".equalsIgnoreCase(device)
                    || "".equalsIgnoreCase(device)
                    || "unknownRLI".equalsIgnoreCase(device)
                    || "unknownANL".equalsIgnoreCase(device)
                    || "unknownRHA".equalsIgnoreCase(device)
                    || "unknownTXL".equalsIgnoreCase(device)
                    || "".equalsIgnoreCase(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否判定为安卓的模拟器
     *
     * @return
     */
    private static boolean isAndroidEmulator() {
        // Both brand and model must match those of the stock arm64 AOSP emulator image.
        return "Android".equalsIgnoreCase(Build.BRAND) && "AOSP on ARM arm64 Emulator".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * 是否有姿态传感器
     *
     * @param context
     * @return
     */
    private static boolean hasPostureSensor(Context context) {
        // The package manager is queried only after the manufacturer check passes.
        if ("".equalsIgnoreCase(Build.MANUFACTURER)) {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.hasSystemFeature("com.huawei.hardware.sensor.posture");
        }
        return false;
    }

    /**
     * 是否是模拟器
     *
     * @param context
     * @return
     */
    public static boolean isEmulator(Context context) {
        // Evaluated left to right with short-circuiting, so later checks are skipped once one
        // returns true.
        return hasPostureSensor(context) || isSuspiciousDevice() || isAndroidEmulator();
    }
}
