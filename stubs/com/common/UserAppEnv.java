// Stand-in for the app's native library (the JNI bridge behind com.common.UserAppEnv); no .so ships here.
// It holds the Application as the native side did, and does the request encoding of jniCall in Java.
package com.common;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import com.common.common.utils.AesCipherUtil;

public class UserAppEnv {
    private static Application appMain;
    private static UserAppEnv appEnv;

    public static void setAppMain(Application application) {
        appMain = application;
    }

    public static Context getAppMain() {
        return appMain;
    }

    public static synchronized UserAppEnv getAppEnv() {
        if (appEnv == null) {
            appEnv = new UserAppEnv();
        }
        return appEnv;
    }

    public static AssetManager getAssetManager() {
        return appMain == null ? null : appMain.getAssets();
    }

    public static void initStaticLibrary(Context context) {
    }

    /** "3" and "5" encrypt request data for the game's servers (AES with the blank key). */
    public Object jniCall(String functionName, Object param) {
        if ("3".equals(functionName) || "5".equals(functionName)) {
            return AesCipherUtil.encryptText(String.valueOf(param), "");
        }
        return null;
    }

    public boolean sendDataByClient(String functionName, String param, String type, int length) {
        return false;
    }

    public String sendAndRecvByClient(String functionName, String param, String type, int length) {
        return null;
    }
}
