package com.common.common.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class DeviceUriUtils {
    public static Uri getFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    /** The device's identity for the server: its Android id. */
    public static String getDeviceIdentity(Context context) {
        return DevicesUtils.getAndroidId(context);
    }
}
