/*
 * Connects the BuglyProvider interface to the Apm SDK. initBugly starts Apm once, and the SDK's
 * config callback fills an OptionConfig with the device id, debug mode, a logger, a parameter
 * supplier and an event listener. It then applies sampling and jank settings read from online
 * config. The listener copies each SDK event into EventStatistics and, for crashes, sets
 * happenException and records an app_exception analytics event. Extras from
 * setExceptionExtrasFromGameStatic are time-stamped, held in a concurrent map and merged into the
 * common parameters attached to events.
 */
package app.provider;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.common.apm.Apm;
import com.common.apm.bean.EventBean;
import com.common.apm.interfaces.EventDataExtInterface;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.interfaces.ILogger;
import com.common.apm.option.OptionConfig;
import com.common.common.utils.AnalyticsEventUtils;
import com.common.common.utils.AppLogger;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.LaunchInfoHelper;
import com.common.common.utils.LocaleUtils;
import com.common.common.utils.MemoryUtils;
import com.common.common.utils.ScreenUtils;
import com.common.common.workmanager.WorkTask;
import com.common.route.oss.OSSProvider;
import com.common.route.statistic.bugly.BuglyProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import helper.ExceptionHelper;
import helper.FileUploadHelper;
import onlineconfig.OnlineConfigHelper;
import statistic.EventStatistics;
import statistic.GameInfo;
import util.AsyncExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class BuglyApmProvider implements BuglyProvider {
    /**
     * Set by the first initBugly call with a non-null context; later calls log an error and return
     * without calling Apm again.
     */
    private volatile boolean initialized = false;
    /**
     * Becomes true on the first crash the SDK reports through the event listener and is never
     * reset here; isHappenException exposes it.
     */
    private volatile boolean happenException = false;
    /**
     * A concurrent map, so writes from setExceptionExtrasFromGameStatic and reads in
     * buildCommonParams can overlap across threads without external locking.
     */
    private final ConcurrentHashMap<String, String> extras = new ConcurrentHashMap<>();

    /**
     * 监控接口：上报自定义事件
     *
     * @param eventName 事件名称
     * @param params    事件参数
     */
    @Override
    public void reportActiveEvent(String eventName, Map<String, Object> params) {
        Apm.reportActiveEvent(eventName, params);
    }

    @Override
    public boolean isSupportAPM() {
        return true;
    }

    @Override
    public void postCatchedException(Throwable e) {
        Apm.reportJavaException(e);
    }

    @Override
    public void setExceptionExtrasFromGameStatic(String key, String value) {
        // The stored value is the formatted time, a colon, then the game's value. A key set twice
        // keeps only the latest value and its time.
        long currentTimeMillis = System.currentTimeMillis();
        String currentTime = formatTime(currentTimeMillis);
        String saveValue = currentTime + ":" + value;
        extras.put(key, saveValue);
    }

    @Override
    public void initBugly(Context context) {
        if (context == null) {
            com.common.common.utils.AppLogger.error("COM-BuglyProvider", "buglyPro init error! Context is null");
            return;
        }
        if (initialized) {
            com.common.common.utils.AppLogger.error("COM-BuglyProvider", "buglyPro has initialized !");
            return;
        }
        initialized = true;

        // Every setting is applied inside the callback that Apm hands its OptionConfig to, not in
        // this method.
        Apm.init(context, config -> onApmConfig(context, config));
    }

    private void onApmConfig(Context context, OptionConfig config) {
        configureApm(context, config);
    }

    /*****
     * 解析采样控制配置并应用到 SDK（JSON -> Map -> 应用）
     * JSON 示例：{"Javacrash":"100","Nativecrash":"0","ANR":"100","Error":"50"}
     * - 未配置或 JSON 中缺少相应键时，保留默认采样值
     */
    private static void applySamplingConfig(OptionConfig config) {
        // 采样默认值（未配置或解析失败时使用）
        config.setSampling(100, 100, 100, 50);

        // The defaults are set before online config is read, so an empty string, a null parse
        // result or an exception leaves them in place. A key missing from the JSON keeps its
        // default, and keys are matched case-sensitively, so "javacrash" is ignored.
        String samplingStr = OnlineConfigHelper.getConfig("APMReport_sampling");
        com.common.common.utils.AppLogger.debug("COM-BuglyProvider", "sampling:" + samplingStr);
        if (TextUtils.isEmpty(samplingStr)) {
            return; // 保持默认采样
        }

        try {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<Map<String, Integer>>() {
            }.getType();
            Map<String, Integer> map = gson.fromJson(samplingStr, type);
            if (map == null) {
                return;
            }
            Integer v;
            v = map.get("Javacrash");
            if (v != null) config.setJavaCrashSampling(v);
            v = map.get("Nativecrash");
            if (v != null) config.setNativeCrashSampling(v);
            v = map.get("ANR");
            if (v != null) config.setAnrSampling(v);
            v = map.get("Error");
            if (v != null) config.setErrorSampling(v);
        } catch (Exception e) {
            com.common.common.utils.AppLogger.debug("COM-BuglyProvider", "parse sampling error: " + e.getMessage());
        }
    }

    /**
     * The level argument is ignored, so every SDK log line is written at debug.
     */
    private static void logMessage(String tag, String msg, int level) {
        com.common.common.utils.AppLogger.debug(tag, msg);
    }

    private ArrayMap getCommonParams(Context context) {
        return buildCommonParams(context);
    }

    /**
     * A new SimpleDateFormat on each call means no formatter instance is shared between threads.
     * Times are rendered in the Asia/Shanghai zone whatever the device's zone is.
     */
    private static String formatTime(long time) {
        return ScreenUtils.formatTime(time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), TimeZone.getTimeZone("Asia/Shanghai"));
    }

    /**
     * Null or empty input gives an empty string, and longer text keeps its first 500 characters;
     * an 800-character stack becomes 500.
     */
    private static String truncateText(String s) {
        if (TextUtils.isEmpty(s)) return "";
        if (s.length() > 500) {
            return s.substring(0, 500);
        } else {
            return s;
        }
    }

    private void configureApm(Context context, OptionConfig config) {
        ILogger logger = BuglyApmProvider::logMessage;

        // The supplier builds a new parameter map each time the SDK calls it, so extras added
        // after init appear in later events.
        EventDataExtInterface eventDataExtInterface = () -> getCommonParams(context);
        EventDataReportInterface eventDataReportInterface = new EventDataReportInterface() {
            @Override
            public void eventDataReport(EventBean eventBean, boolean isCrash) {
                if (AppLogger.isLogEnabled()) {
                    AppLogger.debug("COM-BuglyProvider", "eventName:" + eventBean.getEventName() + " paramsSize:" + eventBean.getUploadFields().size());
                }
                // isCrash marks a crash. It sets happenException and records an app_exception event with
                // the crash type and stack and an empty message.
                if (isCrash) {
                    happenException = true;
                    recordCrashEvent(eventBean.getCrashType(), "", eventBean.getCrashStack());
                }
                // Every event is saved, crash or not, and only a crash is followed by an immediate
                // flush.
                EventStatistics.saveEvent(eventBean.getEventName(), eventBean.fieldsToString());
                if (isCrash) {
                    EventStatistics.flush();
                }
            }

            @Override
            public boolean eventLogReport(String path, String fileName) {
                AppLogger.debug("COM-BuglyProvider", "path:" + path + " fileName:" + fileName);
                // The SDK receives uploadLogFile's result as this method's return value.
                return uploadLogFile(path, fileName);
            }
        };

        config.setDeviceId(DevicesUtils.getDeviceId());
        config.setDebugMode(com.common.common.UserAppHelper.isDebugMode());
        config.setBigImageReport(false);
        config.setEventDataExtInterface(eventDataExtInterface);
        config.setEventDataReportListener(eventDataReportInterface);
        config.setLogger(logger);

        // 关键：解析 OnlineConfig 中的采样配置（APMReport_sampling）并应用到 SDK
        applySamplingConfig(config);

        // 应用 Jank/Fluency 监控配置（APM_Jank_online）
        applyJankConfig(config);
    }

    /**
     * Returns false for an empty path or file name, or for a file that does not exist. Otherwise
     * the result is read from a one-element array that the upload listener writes: it starts true
     * and is false only if onFailed has run by the time uploadFile returns.
     */
    public boolean uploadLogFile(final String path, final String fileName) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        final boolean[] uploaded = {true};
        FileUploadHelper.uploadFile("bugly", "ApmLog", fileName, path, true, new OSSProvider.OnUploadListener() {
            @Override
            public void onSuccess() {
                uploaded[0] = true;
                AppLogger.debug("COM-BuglyProvider", fileName + " file upload sus");
            }

            @Override
            public void onFailed(Exception e) {
                uploaded[0] = false;
                AppLogger.debug("COM-BuglyProvider", fileName + " file upload fail:" + e.getMessage());
            }
        });
        return uploaded[0];
    }

    @Override
    public void reportException(final int errorType, final String name, final String msg, final String stack, final boolean isCrash) {
        // Reporting runs on AsyncExecutor, off the caller's thread. Errors arriving here are
        // recorded with exception_type 3.
        AsyncExecutor.submit(new WorkTask("apm-upload-file") {
            @Override
            protected void execute() {
                Apm.reportU3dException(errorType, name, msg, stack, isCrash);
                recordCrashEvent(3, msg, stack);
            }
        });
    }

    @Override
    public boolean isHappenException() {
        return happenException;
    }

    /**
     * Builds the app_exception analytics event from device memory, the current game mode and the
     * error text. The message and the stack are each cut to 500 characters.
     */
    private void recordCrashEvent(int errorType, String msg, String stack) {
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("exception_type", errorType);
        params.put("device_low_memory", MemoryUtils.isLowMemory(com.common.common.UserAppHelper.getApplication()));
        // Memory sizes go from bytes to whole megabytes by integer division, so 4294967296 bytes
        // becomes 4096.
        params.put("device_memory_size", (int) (DevicesUtils.getTotalMemory(com.common.common.UserAppHelper.getApplication()) / (1024 * 1024)));
        params.put("device_avail_memory_size", (int) (DevicesUtils.getAvailableMemory(com.common.common.UserAppHelper.getApplication()) / (1024 * 1024)));
        params.put("game_name", GameInfo.getInstance().getGameName());
        params.put("mode_name", GameInfo.getInstance().getModeName());
        params.put("mode_level", GameInfo.getInstance().getModeLevel());
        params.put("error_msg", truncateText(msg));
        params.put("error_stack", truncateText(stack));
        AnalyticsEventUtils.trackParamsEvent("app_exception", params);
        // Only exception type 4 goes on to ExceptionHelper.handleException after tracking.
        if (errorType == 4) {
            ExceptionHelper.handleException();
        }
    }

    /**
     * Builds the parameters attached to SDK events: language, country, install version and time,
     * network type and game mode. mode_level is stored as a string here, while recordCrashEvent
     * stores it as returned.
     */
    private ArrayMap<String, Object> buildCommonParams(Context context) {
        String sysLanguage = LocaleUtils.getInstance().getLanguage(context);
        String country = DevicesUtils.getCountry(context);
        String installVersion = LaunchInfoHelper.getInstance().getInstallVersion(context);
        String installTime = formatTime(LaunchInfoHelper.getInstance().getFirstInstallTime(context));
        String network = DevicesUtils.getNetworkType();
        final ArrayMap<String, Object> params = new ArrayMap<>(8);
        params.put("sys_language", sysLanguage);
        params.put("country", country);
        params.put("install_ver", installVersion);
        params.put("install_time", installTime);
        params.put("network", network);
        params.put("game_name", GameInfo.getInstance().getGameName());
        params.put("mode_name", GameInfo.getInstance().getModeName());
        params.put("mode_level", String.valueOf(GameInfo.getInstance().getModeLevel()));
        // Extras are put last, so an extra whose key matches a built-in one, such as "country",
        // replaces that value.
        if (!extras.isEmpty()) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                params.put(key, extras.get(key));
            }
        }
        return params;
    }

    /**
     * 解析配置 APM_Jank_online 并应用到 OptionConfig 中
     * 预期 JSON 键（示例）：
     * {"fpsEnable":"true","hangEnable":"true","thresholdMs":"500","stackStartDelayMs":"800","stackSampleIntervalMs":"0"}
     *
     * 说明：
     * - 开关键仅在 JSON 中给出时生效，值为 "false" 时关闭，其余值开启。
     * - 数值键仅在提供且为纯数字时覆盖默认；异常或缺失时保持默认。
     */
    private void applyJankConfig(OptionConfig config) {
        String jankStr = OnlineConfigHelper.getConfig("APM_Jank_online");
        com.common.common.utils.AppLogger.debug("COM-BuglyProvider", "jankConfig:" + jankStr);
        if (TextUtils.isEmpty(jankStr)) {
            return; // 保持默认
        }
        try {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> map = gson.fromJson(jankStr, type);
            if (map == null) {
                return;
            }
            String v;
            // The switch values are compared exactly and case-sensitively, so "FALSE" or "0" turns
            // a switch on.
            v = map.get("enable");
            if (v != null) config.setEnableJankMonitor(!TextUtils.equals(v, "false"));
            v = map.get("fpsEnable");
            if (v != null) config.setEnableFpsMonitor(!TextUtils.equals(v, "false"));
            v = map.get("hangEnable");
            if (v != null) config.setEnableHangMonitor(!TextUtils.equals(v, "false"));

            v = map.get("thresholdMs");
            // A digit string too large for a long makes parseLong throw; the catch then skips this
            // key and every key after it.
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setJankThresholdMs(Long.parseLong(v));
            }
            v = map.get("stackStartDelayMs");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setJankStackStartDelayMs(Long.parseLong(v));
            }
            v = map.get("stackSampleIntervalMs");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setJankStackSampleIntervalMs(Long.parseLong(v));
            }
            v = map.get("maxSampleCount");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                // maxSampleCount and sampling are parsed as int, so a digit string above
                // 2147483647 throws and stops the remaining keys.
                config.setJankMaxSampleCount(Integer.parseInt(v));
            }
            v = map.get("sampling");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setJankSampling(Integer.parseInt(v));
            }

            // LongLag 长卡顿检测参数
            v = map.get("longLagThresholdMs");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setLongLagThresholdMs(Long.parseLong(v));
            }
            v = map.get("longLagMinReportDurationMs");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setLongLagMinReportDurationMs(Long.parseLong(v));
            }

            // Hang 检测/上报参数
            v = map.get("hangThresholdMs");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setHangThresholdMs(Long.parseLong(v));
            }
            v = map.get("reportWindowMs");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setFluencyReportWindowMs(Long.parseLong(v));
            }

            // FPS 参数
            v = map.get("fpsIdleGapMs");
            if (v != null && !TextUtils.isEmpty(v) && TextUtils.isDigitsOnly(v)) {
                config.setFpsIdleGapMs(Long.parseLong(v));
            }
        } catch (Exception e) {
            // Settings applied before the exception remain, and those after it keep their
            // defaults.
            com.common.common.utils.AppLogger.debug("COM-BuglyProvider", "parse jank config error: " + e.getMessage());
        }
    }
}
