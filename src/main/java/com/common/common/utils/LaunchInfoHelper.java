/*
 * Answers launch and install questions for the app: first launch, first launch time, install and
 * update times, install version, and whether packages are installed. First-launch state lives in
 * the AppLaunchPref store of SharedPreferencesUtil and is cached in static fields for the life of
 * the process. getFirstLaunchTime depends on markFirstLaunch to record the time. For non-game
 * apps, getInstallVersion records the version on its first call, so that call decides what later
 * calls see.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.common.common.AppType;
import com.common.common.UserAppHelper;

import java.io.File;
import java.util.List;

public class LaunchInfoHelper {
    private static final String[] weiboPackages = {"com.sina.weibo", "com.sina.weibog3"};
    private static LaunchInfoHelper instance;
    //将应用第一次起来给存起来
    private static Boolean firstLaunchFlag;
    private static Long firstLaunchTime;

    private LaunchInfoHelper() {
    }

    public static LaunchInfoHelper getInstance() {
        if (instance == null)
            instance = new LaunchInfoHelper();

        return instance;
    }

    public long getFirstLaunchTime(Context context) {
        if (firstLaunchTime == null) {
            // Must run first, because on the very first launch it saves the current time that the
            // next line reads.
            markFirstLaunch(context);
            firstLaunchTime = SharedPreferencesUtil.getInstance().getLongWithTag(
                    "AppLaunchPref", "FirstLaunchTime", 0);
            // 未存储首次启动时间时，以首次安装时间代替
            if (firstLaunchTime == 0) {
                firstLaunchTime = getFirstInstallTime(context);
            }
        }
        return firstLaunchTime;
    }

    public long getLastUpdateTime(Context context) {
        // Returns 0 when the package info cannot be read; getFirstInstallTime follows the same
        // rule.
        long lastUpdateTime = 0L;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    public long getFirstInstallTime(Context context) {
        long firstInstallTime = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstInstallTime;
    }

    /**
     * 比较记录的安装版本与当前版本是否一致
     */
    public boolean isInstallVersionMatched(Context context) {
        String installVersion = null;
        String currentVersion = null;
        if (context != null) {
            installVersion = getInstallVersion(context);
            currentVersion = UserAppHelper.getMetaData(context);
        }

        // False for a null context or an empty recorded version; otherwise a plain string match
        // against the current metadata value.
        return installVersion != null && installVersion.length() > 0 &&
                installVersion.equals(currentVersion);
    }

    /**
     * 判断系统中是否安装了微博identity service
     */
    public boolean hasWeiboIdentityService(Context context) {
        if (context == null) {
            return false;
        }

        Intent intent;
        PackageManager packageManager;

        for (String pkgName : weiboPackages) {
            // Builds a fresh explicit Intent for each package and returns true as soon as one of
            // them resolves a service for that action.
            intent = new Intent("com.sina.weibo.action.sdkidentity");
            intent.setPackage(pkgName);
            intent.addCategory("android.intent.category.DEFAULT");
            packageManager = context.getPackageManager();

            List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                return true;
            }
        }

        return false;

    }


    public int checkFileStatus(Context context, File folderName) {
        return 0;
    }

    public String getInstallVersion(Context context) {
        String version = "";
        if (context != null) {
            // Game apps keep the install version in GamePrefsStore. Until a first play time is
            // stored, the current version is returned without being saved; after that, the saved
            // user_installVersion is returned.
            if (AppType.C_GAME_APP.name.equals(UserAppHelper.getAppName())) {
                int firstPlayTime = GamePrefsStore.getInstance(context).getInt("user_firstPlayTime", 0);
                if (firstPlayTime == 0) {
                    version = UserAppHelper.getMetaData(context);
                } else {
                    version = GamePrefsStore.getInstance(context).getString("user_installVersion", "");
                }
                return version;
            }
            version = UserAppHelper.getMetaData(context);

            // Other apps save the current version on the first call, so later calls keep returning
            // the version that was current then, for example 1.0 even after an update to 1.1.
            String installVersion = UserAppHelper.getStringPreference("user_installVersion", "");
            if (TextUtils.isEmpty(installVersion)) {
                UserAppHelper.setStringPreference("user_installVersion", version);
            } else {
                version = installVersion;
            }

        }
        return version;
    }

    /**
     * return true if the app is launched for the first time.
     */
    public boolean markFirstLaunch(Context context) {
        // Resolved once per process. On a fresh install the first read sees the default true,
        // flips the stored flag to false and saves the time. The cached true is then returned for
        // every call until the process restarts.
        if (firstLaunchFlag == null) {
            firstLaunchFlag = SharedPreferencesUtil.getInstance().
                    getBooleanWithTag("AppLaunchPref", "FirstLaunch", true);
            if (firstLaunchFlag) {
                SharedPreferencesUtil.getInstance().
                        setBooleanWithTag("AppLaunchPref", "FirstLaunch", false);
                SharedPreferencesUtil.getInstance().
                        setLongWithTag("AppLaunchPref", "FirstLaunchTime", System.currentTimeMillis());
            }
        }
        return firstLaunchFlag;
    }


    public boolean isPackageInstalled(Context context, String packageName) {
        //判断是否安装了这个应用
        PackageManager manager = context.getPackageManager();
        boolean installed = false;
        try {
            // A NameNotFoundException means the package is not installed; any other exception is
            // not caught here.
            manager.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }
}
