/*
 * Finds the name of the running process by trying the API 28 method, then reflection on
 * ActivityThread, then the ActivityManager process list, caching the first non-empty answer in a
 * static field. isMainProcess compares that name with the main process name from ScreenUtils.
 */
package com.common.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.List;

public class ProcessNameUtils {

    
    /**
     * Shared across calls; empty or null means not yet found, so a failed lookup is retried next
     * time.
     */
    private static String cachedProcessName;

    
    public static String getProcessNameFromApi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName(); // API 28+ 
        }
        // Below API 28, null tells getCurrentProcessName to try the next source.
        return null;
    }

    
    public static String getProcessNameFromActivityManager(Context context) {
        if (context == null) {
            return null;
        }
        int pid = android.os.Process.myPid(); 
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
            if (runningApps != null) {
                for (ActivityManager.RunningAppProcessInfo info : runningApps) {
                    // Matches this process by pid; returns null if the system list is unavailable
                    // or lacks it.
                    if (info.pid == pid) {
                        return info.processName; 
                    }
                }
            }
        }
        return null; 
    }

    
    public static String getProcessNameReflect() {
        String processName = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());
            Method method = activityThread.getDeclaredMethod("currentProcessName");
            method.setAccessible(true);
            // The method is static, so it is invoked with a null receiver.
            Object result = method.invoke(null); 
            if (result instanceof String) {
                processName = (String) result;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return processName;
    }

    
    public static boolean isMainProcess(@NonNull Context context) {
        // TextUtils.equals treats two nulls as equal, so this also returns true when neither name
        // can be found.
        return TextUtils.equals(ScreenUtils.getMainProcessName(context), getCurrentProcessName(context));
    }

    
    @Nullable
    public static String getCurrentProcessName(@NonNull Context context) {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        // 1.  Application.getProcessName() (API 28+)
        cachedProcessName = getProcessNameFromApi();
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        // 2.  ActivityThread.currentProcessName() via reflection
        cachedProcessName = getProcessNameReflect();
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        // 3.  ActivityManager
        cachedProcessName = getProcessNameFromActivityManager(context);
        return cachedProcessName; 
    }
}
