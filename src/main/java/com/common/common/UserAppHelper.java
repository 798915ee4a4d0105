/*
 * A process-wide singleton that holds the Application captured from UserAppEnv when it is built,
 * and hands it to many static wrappers over preference, device, cache, logging and toast
 * utilities. init() sets up the shared libraries in a fixed order: local store, work manager,
 * channel, facade and request encryption. It then adds a Volley interceptor that forwards network
 * outcomes to StatisticsManager. In the main process only, it also starts the random helper and
 * online config. A startup-task registry tracks named tasks as finished or not, and it persists
 * completion for non-daemon tasks so the flag lasts across launches. exitApp() tears the process
 * down after it reports close events.
 */
package com.common.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestIntercepter;
import com.android.volley.VolleySingleton;
import com.common.common.store.CMStoreCallback;
import com.common.common.utils.ProcessNameUtils;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.CacheManager;
import com.common.common.utils.ProcessInfoUtils;
import com.common.common.utils.AppLogger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.EventReporter;
import com.common.common.utils.ScreenUtils;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.ToastUtils;
import com.common.common.utils.FileUtils;
import com.common.common.utils.AppIdentityUtils;
import com.common.common.utils.AnalyticsEventUtils;
import com.common.common.utils.DeviceUriUtils;
import com.common.common.workmanager.WorkManagerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.facade.AppFacade;
import app.facade.RandomUtils;
import onlineconfig.OnlineConfigHelper;

import callback.WorkManagerCallback;

import analytics.AnalyticsSdk;
import statistics.StatisticsManager;

public class UserAppHelper {

    /**
     * Declared volatile so that the double-checked locking in getInstance() never publishes a
     * partly built object to other threads.
     */
    private static volatile UserAppHelper instance;
    private static boolean initialized = false;
    public static String appVersion;
    public static String currentActivityName = "";


    private List<TaskCallback> callbacks;
    /**
     * Evaluated once, when the singleton is constructed; getApplication() returns this value, so
     * every static wrapper uses whatever UserAppEnv.getAppMain() returned at that moment.
     */
    private Application application = (Application)com.common.UserAppEnv.getAppMain();

    private boolean enabled = true;
    private boolean restartPending = false;

    protected static boolean started;

    public static boolean isNotRegistered() {
        if (ChannelUtil.getInstance().getChannel().contains("")) {
            return ConstantReader.getAdsBoolean("", false);
        }
        return false;
    }

    /**
     * Reads the static ChannelConfig flag; initCMStore also checks it, so it decides whether
     * CMStore messages reach Logcat.
     */
    public static boolean isDebugMode() {
        return ChannelConfig.defaultDebugMode;
    }

    // exiting flag
    protected static boolean exiting;


    /**
     * Counts as not exiting when no Application was captured, whatever the exiting flag says;
     * otherwise it is the inverse of the flag that exitApp() raises.
     */
    public static boolean isNotExiting() {
        if (getApplication() == null) {
            return true;
        }
        return !exiting;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected Context appContext = null;

    // (added for check tasks if finished or not)
    private Map<String, Boolean> taskStatusMap = new HashMap<String, Boolean>();

    // (added for restore info of app)
    protected boolean infoRestored = false;

    /**
     * started is static, so the "app started" line is logged once per process, while appContext is
     * overwritten on every call.
     */
    public void attachContext(Context context) {
        if (!started) {
            logInfo("app started...");
            started = true;
        }

        this.appContext = context;
    }

    public void resetExitFlag() {
        exiting = false;
    }

    public boolean isInfoRestored() {
        return infoRestored;
    }

    /**
     * The order matters: local data is cleared and close events are reported while the process
     * still runs. Then the exiting flag is raised so isNotExiting() turns false, and then matching
     * processes are killed before System.exit(0) ends this one.
     */
    public void exitApp() {
        logInfo("app exit..");

        getInstance().clearLocalData();
        AppVersionUtils.onEvent("app", "app_close");
        AppVersionUtils.onNewEvent("app_close");
        AnalyticsEventUtils.preloadSdk(getApplication());

        exiting = true;

        // 杀死进程
        killAppProcesses(getApplication());

        System.exit(0);
    }

    public void clearLocalData() {
        CacheManager.getInstance().clearLocalData(getApplication());
    }

    /**
     * Collects the pids of running processes named like the package and kills each of them; a null
     * context, or an empty or null process list, returns without killing anything.
     */
    public static void killAppProcesses(Context ctx) {
        if (ctx == null) return;
        try {
            ActivityManager mgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = mgr.getRunningAppProcesses();
            List<Integer> pidList = null;
            if (procList == null || procList.isEmpty()) {
                return;
            } else {
                pidList = new ArrayList<>();
                String curName = ctx.getPackageName();
                for (ActivityManager.RunningAppProcessInfo info : procList) {
                    // The match is exact, so a process whose name adds a suffix to the package
                    // name, such as "pkg:remote", is not collected.
                    if (info.processName.equals(curName)) {
                        pidList.add(info.pid);
                    }
                }
            }

            for (int pid : pidList) {
                // A pid of 0 is skipped rather than passed to killProcess.
                if (pid != 0) {
                    AppLogger.debug("COM-BaseActivity", "killProcess：" + pid);
                    android.os.Process.killProcess(pid);
                }
            }
        } catch (Exception e) {
            // Any failure, for example getSystemService returning null, is printed and swallowed,
            // so exitApp() still goes on to System.exit.
            e.printStackTrace();
        }
    }

    // runs all registered callbacks
    public void notifyCallbacks() {
        // Does nothing when no list is set; null entries are skipped, and the rest run in list
        // order on the calling thread.
        if (callbacks != null) {
            for (TaskCallback cb : callbacks) {
                if (cb != null) {
                    cb.run();
                }
            }
        }
    }


    // callback of delayed task
    public interface TaskCallback {
        void run();
    }

    protected boolean keepAlive;

    public void setKeepAlive(boolean alive) {
        keepAlive = alive;
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the lock stops two threads from each creating an instance.
     */
    public static UserAppHelper getInstance() {
        if (instance == null) {
            synchronized (UserAppHelper.class) {
                if (instance == null) {
                    instance = new UserAppHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The preference wrappers in this class all pass the application held by the singleton as the
     * context to SharedPreferencesUtil.
     */
    @Deprecated
    public static void setBooleanPreference(String key, boolean value) {
        SharedPreferencesUtil.getInstance().setBoolean(getApplication(), key, value);
    }

    @Deprecated
    public static String getAppKey() {
        return ChannelUtil.getInstance().getFriendChannel();
    }

    public static void setAppType(AppType appType) {
        ChannelConfig.defaultAppType = appType;
    }

    @Deprecated
    public static String getChannelId(Context context) {
        return ScreenUtils.getChannelId(context);
    }

    @Deprecated
    public static String getAppSignature() {
        return ScreenUtils.getAppSignature(getApplication());
    }

    @Deprecated
    public static Map<String, Object> getConfigMap(String key) {
        return CacheManager.getInstance().getConfigMap(key);
    }

    @Deprecated
    public static void logMessage(String tag, String message) {
        AppLogger.debug(tag, message);
    }

    @Deprecated
    public static String getDeviceIdentity(Context context) {
        return DeviceUriUtils.getDeviceIdentity(context);
    }

    @Deprecated
    public static void logError(String message) {
        AppLogger.error("COM-UserAppHelper", message);
    }

    @Deprecated
    public static int getFileChecksum(Context context, File file) {
        return FileUtils.getInstance().getFileChecksum(context, file);
    }

    @Deprecated
    public static Uri getFileUri(Context context, File file) {
        return DeviceUriUtils.getFileUri(context, file);
    }

    @Deprecated
    public static Activity getTopActivity() {
        return com.common.common.utils.ActivityStackUtils.getInstance(getApplication()).getTopActivity();
    }

    /**
     * Level 1 returns the stored "COM-game-debug" value (default 0). Level 3 returns 1 only when
     * that value is 1 and logging is enabled. Every other level returns 0.
     */
    public static int getDebugStatus(int debugLevel) {
        int result = 0;
        switch (debugLevel) {
            case 1:
                result = getIntPreference("COM-game-debug", 0);
                break;
            case 3:
                // Both conditions are needed: for example, a stored flag of 1 with logging off
                // gives 0 for level 3, while level 1 would return 1.
                if (getIntPreference("COM-game-debug", 0) == 1 && AppLogger.isLogEnabled()) {
                    result = 1;
                }
                break;
            default:
                break;
        }
        AppLogger.debug("COM-UserAppHelper", "getAppDebugStatic---debugLevel:" +
                debugLevel + ",result:" + result);
        return result;
    }

    @Deprecated
    public static String getStringPreference(String key, String defaultValue) {
        return SharedPreferencesUtil.getInstance().getString(getApplication(), key, defaultValue);
    }


    @Deprecated
    public static void setStringPreference(String key, String value) {
        SharedPreferencesUtil.getInstance().setString(getApplication(), key, value);
    }

    @Deprecated
    public static void setIntPreference(String key, int value) {
        SharedPreferencesUtil.getInstance().setInt(getApplication(), key, value);
    }

    @Deprecated
    public static int getIntPreference(String key, int defaultValue) {
        return SharedPreferencesUtil.getInstance().getInt(getApplication(), key, defaultValue);
    }

    @Deprecated
    public static void saveIntent(Intent intent) {
        CacheManager.getInstance().saveIntent(intent);
    }

    @Deprecated
    public static void reportEvent(Context context, String eventId, String eventData) {
        EventReporter.getInstance().reportEvent(context, eventId, eventData);
    }

    @Deprecated
    public static String getNetworkType() {
        return DevicesUtils.getNetworkType();
    }

    @Deprecated
    public static boolean isAppForeground() {
        return com.common.common.utils.ActivityStackUtils.getInstance(getApplication()).isAppForeground();
    }

    /**
     * Writes the same key that getDebugStatus() reads, so a later getDebugStatus(1) returns this
     * value.
     */
    public static void setDebugStatus(int debug) {
        AppLogger.debug("COM-UserAppHelper", "setAppDebugStatic---debug:" + debug);
        setIntPreference("COM-game-debug", debug);
    }

    /**
     * The task name is passed straight to ToastUtils.showToast.
     */
    @Deprecated
    public static void cancelTask(String taskName) {
        ToastUtils.getInstance().showToast(taskName);
    }


    @Deprecated
    public static String getDeviceInfo(boolean useJson) {
        return DevicesUtils.getDeviceInfo(useJson);
    }


    @Deprecated
    public static boolean isVerboseLogging() {
        return AppLogger.isLogEnabled();
    }

    @Deprecated
    public static long getCacheSize() {
        return FileUtils.getInstance().getCacheSize(getApplication());
    }

    @Deprecated
    public static void setCrashReporting(boolean enabled) {
        ScreenUtils.setCrashReporting(enabled);
    }

    /**
     * The preference key comes from a CipherKeyProvider.decrypt call, and getVersionCode() reads
     * the same key.
     */
    public static void setVersionCode(int versionCode) {
        setIntPreference(cipher.CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), versionCode);
    }

    public static int getVersionCode() {
        // Returns -2 when no version code has been stored under the key.
        return getIntPreference(cipher.CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}), -2);
    }

    @Deprecated
    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        return SharedPreferencesUtil.getInstance().getBoolean(getApplication(), key, defaultValue);
    }

    @Deprecated
    public static String getAppToken() {
        return ChannelUtil.getInstance().getChannel();
    }

    /**
     * Reads the name of whatever AppType setAppType() last stored in ChannelConfig.
     */
    public static String getAppName() {
        return ChannelConfig.defaultAppType.name;
    }

    @Deprecated
    public static String getAppIdentifier() {
        return ChannelUtil.getInstance().getChannel();
    }

    @Deprecated
    public static List<Activity> getActivities() {
        return com.common.common.utils.ActivityStackUtils.getInstance(getApplication()).getActivities();
    }

    @Deprecated
    public static String getNetworkOperator(Context context) {
        return DevicesUtils.getNetworkOperator(context);
    }

    @Deprecated
    public static void setPushEnabled(boolean pushOn) {
        AnalyticsSdk.setPushEnabled(pushOn);
    }

    @Deprecated
    public static void trackEvent(Context context, String event) {
        ToastUtils.getInstance().showToast(context, event);
    }

    @Deprecated
    public static void logInfo(String message) {
        AppLogger.debug("COM-UserAppHelper", message);
    }

    @Deprecated
    public static String getDeviceSerial(Context context) {
        return DevicesUtils.getDeviceSerial(context);
    }

    @Deprecated
    public static String getSessionId() {
        return CacheManager.getInstance().getSessionId();
    }

    @Deprecated
    public static String getOsVersion() {
        return ScreenUtils.getOsVersion();
    }

    @Deprecated
    public static String getMetaData(Context context) {
        return ProcessInfoUtils.getInstance().getMetaData(context);
    }

    @Deprecated
    public static String getDeviceName() {
        return DevicesUtils.getDeviceName();
    }

    @Deprecated
    public static ExecutorService getWorkExecutor() {
        return WorkManagerHelper.getExecutor();
    }

    @Deprecated
    public static boolean isRooted() {
        return DevicesUtils.isRooted();
    }

    public static String getAndroidId(Context context) {
        return DevicesUtils.getAndroidId(context);
    }

    public static String getAppIdentity() {
        return AppIdentityUtils.getInstance().getUmengAppKey();
    }

    @Deprecated
    public static void saveTaskFlag(Context context, String taskName, boolean completed) {
        // Passes the name and the flag to ToastUtils.showToastOnUiThread; nothing is written to
        // preferences here.
        ToastUtils.getInstance().showToastOnUiThread(context, taskName, completed);
    }


    @Deprecated
    public static void removeCacheKey(String key) {
        CacheManager.getInstance().removeCacheKey(key);
    }

    @Deprecated
    public static String getDeviceId() {
        return DevicesUtils.getDeviceId();
    }

    /**
     * 检查标记为重启后自动调用的任务是否都完成
     */
    public boolean checkAllTasksDone() {
        // With no registered tasks there is nothing to wait for, so the check passes at once.
        if (taskStatusMap.size() == 0) {
            UserAppHelper.logMessage("COM-UserAppHelper", "没有注册启动任务");
            return true;
        }
        Iterator<Map.Entry<String, Boolean>> entries = taskStatusMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Boolean> entry = entries.next();
            // A null or false value counts as unfinished, and the method returns at the first such
            // entry; because HashMap order is not fixed, which task name gets logged can vary.
            if (entry.getValue() == null || entry.getValue() == false) {
                if (entry.getKey() != null) {
                    UserAppHelper.logMessage("COM-UserAppHelper", "启动任务未完成(taskName:" + entry.getKey() + ")");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 标记app信息已还原
     */
    public void restoreAppInfo() {
        // One-way flag: only the first call sets it and logs, and later calls do nothing.
        if (!infoRestored) {
            infoRestored = true;

            logInfo("还原应用信息了");
        }
    }

    /**
     * 注册启动后调用的任务
     *
     * @param isDaemon 是否必须每次启动任务
     */
    public void registerStartupTask(String taskName, boolean isDaemon) {
        // Daemon tasks always start unfinished on each launch. Non-daemon tasks take their
        // persisted flag, keyed by the decrypted prefix plus the task name and defaulting to
        // false. For example, a non-daemon "sync" marked finished in an earlier launch is
        // registered as true, so checkAllTasksDone() does not wait for it.
        boolean finished = false;
        if (!isDaemon) {
            finished = SharedPreferencesUtil.getInstance().getBoolean(UserAppHelper.getApplication(),
                    cipher.CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}) + taskName
                    , false);
        }
        // Registering the same name again replaces its current status with the freshly computed
        // one.
        taskStatusMap.put(taskName, finished);
        UserAppHelper.logMessage("COM-UserAppHelper", "" + taskName + ",是否每次启动任务:" + isDaemon + "" + finished + ")");

    }

    /**
     * 标记任务完成状态
     *
     * @param isDaemon 是否必定每次启动都要执行
     */
    public void markTaskFinished(String taskName, boolean isDaemon) {
        // A task that is already marked finished returns early, which avoids a repeated preference
        // write and log line.
        if (taskStatusMap.containsKey(taskName) && taskStatusMap.get(taskName)) {
            return;
        }
        taskStatusMap.put(taskName, true);
        // Only non-daemon completions are persisted, using the same key that registerStartupTask()
        // reads, so daemon tasks start unfinished again on the next launch.
        if (!isDaemon) {
            SharedPreferencesUtil.getInstance().setBoolean(UserAppHelper.getApplication(),
                    cipher.CipherKeyProvider.decrypt(new byte[]{}, new byte[]{}) + taskName
                    , true);
        }

        UserAppHelper.logMessage("COM-UserAppHelper", "启动任务通知完成(任务名称:" + taskName + ",是否每次启动任务:"
                + isDaemon + ")");
    }

    /**
     * Creates the singleton on first use, which also fixes the captured Application.
     */
    public static Application getApplication() {
        return getInstance().application;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * One-way: nothing here resets the flag to false.
     */
    public static void setInitialized() {
        initialized = true;
    }

    public Context getContext() {
        return appContext;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * The steps run in order: store, work manager, channel, facade and encryption data come before
     * the interceptor is registered, and the main-process-only services start last.
     */
    public void init() {
        initCMStore(application);
        initWorkManager();
        ChannelUtil.getInstance().init(application);
        AppFacade.init(application);
        initNetworkEncryption();
        // The interceptor decides which requests are tracked, and it relays each request's start,
        // success, failure, code failure and timeout to StatisticsManager.
        VolleySingleton.registerIntercepter(new RequestIntercepter() {
            @Override
            public boolean isRequestOnIntercept(String url, String customS) {
                boolean intercept = false;
                if (StatisticsManager.getInstance().isEnabled()) {
                    List<String> registryServicesList = StatisticsManager.getInstance().getRegisteredServices();
                    // Remote config requests to an upgrade URL are never tracked; for example,
                    // customS "remotecfg" with a URL containing "appUpgrade" returns false even
                    // when "remotecfg" is a registered service.
                    if (customS != null && customS.equals("remotecfg")) {
                        AppLogger.debug("COM-UserAppHelper", "CONFIG URL = " + url);
                        // 升级接口不采集统计
                        if (url.contains("appUpgrade")) {
                            return false;
                        }
                    }
                    // Apart from that case, a request is tracked only when statistics are enabled
                    // and its custom tag is in the registered service list; a null tag is never
                    // tracked.
                    if (customS != null) {
                        intercept = registryServicesList.contains(customS);
                    }
                }
                return intercept;
            }

            @Override
            public void networkOnStart(String url, String customSPara, String code) {
                // An empty or null code is turned into "" before it is forwarded, so
                // StatisticsManager never receives null here.
                if (TextUtils.isEmpty(code))
                    code = "";
                StatisticsManager.getInstance().onNetworkStart(url, code, customSPara);
            }

            @Override
            public void networkOnSuccess(String url, String customSPara, int httpCode, String code) {
                if (TextUtils.isEmpty(code))
                    code = "";
                StatisticsManager.getInstance().onNetworkSuccess(url, code, customSPara, httpCode);
            }

            @Override
            public void networkOnFail(String url, String customSPara, String error, int httpCode, String code) {
                if (TextUtils.isEmpty(code))
                    code = "";
                StatisticsManager.getInstance().onNetworkFail(url, code, customSPara, error, httpCode);
            }

            @Override
            public void networkOnCodeFail(String url, String customSPara, String error, String requestCode, int netWorkCode, String backCode) {
                // Same normalization as the other callbacks, applied to backCode.
                if (TextUtils.isEmpty(backCode))
                    backCode = "";
                StatisticsManager.getInstance().onNetworkCodeFail(url, backCode, customSPara, error, requestCode, netWorkCode);
            }

            @Override
            public void networkOnTimeoutFail(String url, String error, String requestCode, int ourCode, String backCode) {
                if (TextUtils.isEmpty(backCode))
                    backCode = "";
                StatisticsManager.getInstance().onNetworkTimeoutFail(url, backCode, requestCode, ourCode);
            }

            // Always reports the network as reachable.
            @Override
            public boolean isNetworkReachable() {
                return true;
            }
        });

        // These two services start only in the main process; other processes of the app skip them.
        if (ProcessNameUtils.isMainProcess(application)){
            RandomUtils.initialize();
            OnlineConfigHelper.start(application);
        }


    }


    /**
     * CMStore messages reach Logcat only in debug mode, and getContext() hands back the context
     * that was passed in here.
     */
    private void initCMStore(Context context) {
        com.common.common.store.CMStore.init(context, new CMStoreCallback() {
            @Override
            public void log(String TAG, String msg) {
                if (isDebugMode()) {
                    Log.i(TAG, msg);
                }
            }

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public boolean isDebug() {
                return isDebugMode();
            }
        });
    }

    private void initWorkManager() {
        // Work manager logs go to AppLogger, and its thread reports are sent as the analytics
        // event "cmwm_thread_info".
        WorkManagerHelper.init(isDebugMode(), "0", new WorkManagerCallback() {
            @Override
            public void log(String tag, String content) {
                AppLogger.debug(tag, content);
            }

            @Override
            public void onReport(HashMap<String, Object> map) {
                AnalyticsSdk.reportEvent("cmwm_thread_info", map);
            }
        });
    }


    /**
     * Each of the three values falls back to an empty string when the constant is missing.
     */
    private void initNetworkEncryption() {
        VolleySingleton.initEncryptionData(ConstantReader.getAdsString("APISIX_APPID",""),
                ConstantReader.getAdsString("APISIX_KEY",""),
                ConstantReader.getAdsString("APISIX_PUBLIC_KEY",""));
    }

    /**
     * Null activities are ignored; the stored name is the fully qualified class name, kept in a
     * static field.
     */
    public void recordActivity(Activity activity) {
        if (activity != null) {
            currentActivityName = activity.getClass().getName();
        }
    }
}
