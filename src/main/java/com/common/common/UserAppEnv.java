/*
 * Forwards static environment accessors to com.common.UserAppEnv, a class in the parent package.
 * It also routes three native calls either to this object's own native methods or to the instance
 * that class returns, based on the current app name.
 */
package com.common.common;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.Keep;

@Keep
public class UserAppEnv {
    static UserAppEnv appJni;
    public static Context appContext;
    public static final String TAG = "COM-UserAppEnv";

    /**
     * The synchronized modifier here guards only this forwarding call. The returned object comes
     * from the parent-package class and is not an instance of this class.
     */
    public static synchronized com.common.UserAppEnv getAppEnv() {
        return com.common.UserAppEnv.getAppEnv();
    }

    public static Context getAppMain() {
        return com.common.UserAppEnv.getAppMain();
    }

    public static AssetManager getAssetManager() {
        return com.common.UserAppEnv.getAssetManager();
    }

    public static void initStaticLibrary(Context context) {
        com.common.UserAppEnv.initStaticLibrary(context);
    }

    /**
     * Calling this needs a loaded native library that provides the function; otherwise the call
     * throws UnsatisfiedLinkError.
     */
    public native Object jniCall(String functionName, Object param);

    public Object jniCallHelper(String functionName, Object param) {
        // When the app name equals AppType.SDK.name, this object's own native method runs. Any
        // other name, including null, forwards the call to getAppEnv() from the parent-package
        // class.
        if (AppType.SDK.name.equals(UserAppHelper.getAppName())) // 平台SDK
        {
            return jniCall(functionName, param);
        }

        return com.common.UserAppEnv.getAppEnv().jniCall(functionName, param);
    }

    public native boolean sendDataByClient(String functionName, String param, String type, int lenth);

    /**
     * Uses the same routing as jniCallHelper, and the boolean result comes back boxed as Object.
     */
    public Object sendDataByClientHelper(String functionName, String param, String type, int lenth) {
        if (AppType.SDK.name.equals(UserAppHelper.getAppName())) // 平台SDK
        {
            return sendDataByClient(functionName, param, type, lenth);
        }

        return com.common.UserAppEnv.getAppEnv().sendDataByClient(functionName, param, type, lenth);
    }


    public native String sendAndRecvByClient(String functionName, String param, String type, int lenth);

    /**
     * Uses the same app-name routing, and the returned String is passed back as Object.
     */
    public Object sendAndRecvByClientHelper(String functionName, String param, String type, int lenth) {
        if (AppType.SDK.name.equals(UserAppHelper.getAppName())) // 平台SDK
        {
            return sendAndRecvByClient(functionName, param, type, lenth);
        }

        return com.common.UserAppEnv.getAppEnv().sendAndRecvByClient(functionName, param, type, lenth);
    }
}
