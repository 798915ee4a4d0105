package com.common.common.utils;

import android.content.Context;

public class MemoryUtils {
    /** Whether the system reports low memory now. */
    public static boolean isLowMemory(Context context) {
        return DevicesUtils.memoryInfo(context).lowMemory;
    }
}
