/*
 * Wraps the AppsFlyer SDK as a lazily created singleton. initAppsFlyer records the application and
 * delay mode, then initSdk sets the key, optional host, device-id collection and logging. In
 * normal mode initSdk sets the customer user id and consent at once; in delayed mode it makes the
 * SDK wait for that id, and start runs in both cases. In delayed mode the id arrives later from
 * triggerDelayedReport or, outside foreign regions, from a four-minute timer. Either path sets
 * delayCompleted, which gates revenue, level and day-N retention events, and replays a retention
 * event held back earlier. Start callbacks feed the app's own "af_callback" analytics and begin
 * polling for the AppsFlyer UID, which is cached in shared preferences.
 */
package app.provider;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.common.common.ConstantReader;
import com.common.common.UserApp;
import com.common.common.UserAppHelper;
import com.common.common.AppVersionUtils;
import com.common.common.utils.ActivityStackUtils;
import com.common.common.utils.AppIdentityUtils;
import com.common.common.utils.AppLaunchTracker;
import com.common.common.utils.AppLogger;
import com.common.common.utils.AesCipherUtil;
import com.common.common.utils.AnalyticsEventUtils;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.RegionUtils;
import com.common.common.utils.ScreenUtils;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.StringUtils;
import analytics.AnalyticsBundleSender;
import app.privacy.GdprHelper;

import java.util.HashMap;
import java.util.Map;

import cipher.CipherKeyProvider;

public class AppsFlyerProvider2 {

    private final String placeholder = "";

    private static final String DEV_KEY = CipherKeyProvider.getKey(new byte[]{}, new byte[]{});

    private Application application;
    /**
     * null means not read yet. isEventReportEnabled fills it once, so later online changes are not
     * seen in this process.
     */
    Boolean afEventEnabled;

    protected String afId;

    /**
     * This is set near the end of initSdk and makes later initAppsFlyer calls return immediately.
     */
    protected boolean initialized = false;

    private static AppsFlyerProvider2 instance;

    public static final String PUBLIC_KEY = CipherKeyProvider.getKey(new byte[]{}, new byte[]{});

    /**
     * true once revenue, level and retention events may be sent. startAppsFlyer sets it in normal
     * mode; runDelayedInit or triggerDelayedReport set it in delayed mode.
     */
    private boolean delayCompleted = false;

    private static final Object LOCK = new Object();

    /**
     * triggerDelayedReport acts only while this is false, so it supplies the customer id at most
     * once.
     */
    private boolean isDelayDone = false;

    private boolean delayReport = false;

    /**
     * Both the delay timer and the UID polling are posted here, so they run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private final int MAX_RETRY = 10;
    private final int MIN_RETRY = 0;

    /**
     * This counts down per UID fetch. The first attempt, made while it still equals MAX_RETRY, is
     * posted with no delay.
     */
    private int retryCount = MAX_RETRY;

    // 是否待触发留存事件
    private boolean pendingNextDayStart;

    /**
     * Derived on the first decryptString call and reused afterwards.
     */
    private String cipherKey = null;
    private final String IV = "0000000000000000";

    private SharedPreferencesUtil getPrefs() {
        return SharedPreferencesUtil.getInstance();
    }


    protected static void logInfo(String msg) {

        AppLogger.info("COM-AppsFlyerProvider", msg);

    }

    /**
     * Posted by initSdk as the four-minute timer. It does not read isDelayDone, but it sets it, so
     * a later triggerDelayedReport does nothing.
     */
    private void runDelayedInit() {
        isDelayDone = true;
        delayCompleted = true;
        logDebug("延时上报结束");
        // The customer id is the device id and the AppIdentityUtils app key joined by "|", and
        // setting it here releases an SDK held by waitForCustomerUserId.
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(DevicesUtils.getDeviceId() + "|" + AppIdentityUtils.getInstance().getUmengAppKey(), application);
        logInfo("AppsFlyer init success");
        triggerPendingNextDay();
    }

    /**
     * The instance is created on the first call and shared by later callers.
     */
    public static AppsFlyerProvider2 getInstance() {
        if (instance == null) {
            synchronized (LOCK.getClass()) {
                if (instance == null) {
                    instance = new AppsFlyerProvider2();
                }
            }
        }
        return instance;
    }

    public AppsFlyerProvider2() {
        initialized = false;
        isDelayDone = false;
        delayCompleted = false;
        delayReport = false;
    }


    /**
     * A non-zero integer enables callback reporting; a missing value uses 0, the default passed to
     * getIntOrDefault, and so disables it.
     */
    private boolean isEventReportEnabled() {
        if (afEventEnabled == null) {
            String onlineEnabled = AppVersionUtils.getOnlineConfigParams("report_af_event_state");
            int enabledVal = StringUtils.getIntOrDefault(onlineEnabled, 0);
            afEventEnabled = (enabledVal != 0);
        }
        return afEventEnabled;
    }

    private void startAppsFlyer() {
        // The top activity is preferred as the start context, with the stored application as
        // fallback.
        ContextWrapper ctx = ActivityStackUtils.getInstance(UserAppHelper.getApplication()).getTopActivity();

        if (ctx == null) {
            ctx = this.application;
        }

        // Success and failure both report "track_init" and begin the UID polling.
        AppsFlyerLib.getInstance().start(ctx, null, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                trackCallback("track_init", "success", null, null, null);
                scheduleIdRetry();
            }

            @Override
            public void onError(int errorCode, @NonNull String errorMessage) {
                trackCallback("track_init", "fail", null, errorCode + "", errorMessage);
                scheduleIdRetry();
            }
        });

        //如果不是延时上报，直接视为延时已结束
        delayCompleted = !delayReport;
    }

    protected static void logDebug(String msg) {
        AppLogger.debug("COM-AppsFlyerProvider", msg);
    }

    // 获取AF唯一ID，并缓存到本地
    private String fetchAppsFlyerId() {
        // The SDK is queried only when the cached value is empty. Its result is stored even if
        // empty, so the next call queries again.
        this.afId = getPrefs().getString(this.application, "APPSFLY_ID", "");
        if (TextUtils.isEmpty(this.afId)) {
            this.afId = AppsFlyerLib.getInstance().getAppsFlyerUID(UserApp.curApp());
            getPrefs().setString(this.application, "APPSFLY_ID", this.afId);
            log("" + this.afId);
        }
        return this.afId;
    }

    /**
     * Empty fields are left out. errorType is sent as an integer under "errotype" and dropped if
     * it does not parse. A message longer than 200 characters is cut, so a 250-character message
     * is sent as its first 198.
     */
    private void trackCallback(String type, String status, String eventName, String errorType, String errorMsg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        if (!TextUtils.isEmpty(status)) {
            params.put("status", status);
        }

        if (!TextUtils.isEmpty(eventName)) {
            params.put("name", eventName);
        }

        if (!TextUtils.isEmpty(errorType)) {
            try {
                params.put("errotype", Integer.parseInt(errorType));
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(errorMsg)) {
            errorMsg = errorMsg.length() > 200 ? errorMsg.substring(0, 198) : errorMsg;
            params.put("error_msg", errorMsg);
        }

        AnalyticsEventUtils.trackEventWithParams("af_callback", params, 1);
    }

    /**
     * Polling: the first run fires at once, and later runs follow every 30 s while afId is empty.
     * Counting down from 10, the chain stops after at most ten fetches.
     */
    private void scheduleIdRetry() {
        this.mainHandler.postDelayed(new Runnable() {
            public void run() {
                AppsFlyerProvider2.log("getAppsFlyerIdRetry CURR_RETRY_COUNT " + AppsFlyerProvider2.this.retryCount);
                AppsFlyerProvider2.this.fetchAppsFlyerId();
                AppsFlyerProvider2.this.retryCount--;
                if (TextUtils.isEmpty(AppsFlyerProvider2.this.afId) && AppsFlyerProvider2.this.retryCount > 0) {
                    AppsFlyerProvider2.this.scheduleIdRetry();
                }
            }
        }, this.retryCount == MAX_RETRY ? 0L : 30_000L);
    }

    protected static void log(String msg) {

        logDebug(msg);

    }

    /**
     * Skipped in the home region. With UMP, consent comes from TCF data; otherwise EEA-or-unknown
     * users get GDPR consent from the two GdprHelper flags, and others get non-GDPR consent.
     */
    private void setConsentData() {
        if (!RegionUtils.isForeign()) {
            log("local is not in foreign,return !");
            return;
        }

        if (GdprHelper.isUsingUmp()) {
            AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        } else {
            AppsFlyerConsent appsFlyerConsent;
            if (GdprHelper.isLocationInEeaOrUnknown()) {

                boolean hasUserConsent = GdprHelper.canCollectDataInEea(UserApp.curApp());
                boolean isUserConsent = GdprHelper.isPersonalAdsAllowed(UserApp.curApp());
                log("In eea hasConsentForDataUsage = " + hasUserConsent + ", hasConsentForAdsPersonalization = " + isUserConsent);
                appsFlyerConsent = AppsFlyerConsent.forGDPRUser(hasUserConsent, isUserConsent);

            } else {
                log("Not in eea hasConsentForDataUsage ");
                appsFlyerConsent = AppsFlyerConsent.forNonGDPRUser();
            }
            AppsFlyerLib.getInstance().setConsentData(appsFlyerConsent);
        }
    }

    /**
     * app启动初始化
     */
    protected void initAppsFlyer(Application application, boolean isDelayed) {
        if (initialized) {
            log("已经初始化AF直接返回");
            return;
        }

        // This must be set before initSdk, which branches on it.
        delayReport = isDelayed;

        this.application = application;

        logDebug("AppsFlyer init begin ,是否延时:" + isDelayed);

        initSdk(application);
    }

    // 主动触发延时上报
    public void triggerDelayedReport() {
        log("调用主动触发延时");
        // Acts only in delayed mode and only once. Consent is applied here because initSdk skips
        // it in delayed mode.
        if (delayReport && !isDelayDone) {
            setConsentData();

            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(DevicesUtils.getDeviceId() + "|" + AppIdentityUtils.getInstance().getUmengAppKey(), application);

            delayCompleted = true;
            isDelayDone = true;
            log("主动触发延时结束....");
            logInfo("AppsFlyer init success");

            // 若之前留存事件被挂起，这里补发
            triggerPendingNextDay();
        } else {
            log("主动触发延时结束失败...delayReport.>" + delayReport + "<....isDelayDone>" + isDelayDone);
        }
    }

    /**
     * Any failure is caught and yields an empty string instead of an exception.
     */
    public String decryptString(String data) {
        try {
            if (TextUtils.isEmpty(cipherKey)) {
                cipherKey = AesCipherUtil.decryptText(placeholder, IV, null);
            }
            return new String(AesCipherUtil.decryptAes(ScreenUtils.getBytes(data), cipherKey, IV));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 留存事件上报
     */
    protected void onEventNextDayStart(Context context) {

        // An early call is only recorded as pending; triggerPendingNextDay replays it once the
        // delay ends.
        if (!delayCompleted) {
            pendingNextDayStart = true;   // 记录挂起事件
            log("AF延迟没有结束onEventNextDayStart直接return");
            return;
        } else {
            pendingNextDayStart = false;  // 正常上报，取消挂起
        }

        // The report marker is keyed by launch day: day 3 uses "common_3_day". It is stored as
        // "true" after sending, so each day is reported once.
        int day = AppLaunchTracker.getInstance().getLaunchDays(context);
        //已上报标记的存储key
        String reportedKey = "common_" + day + "_day";
        //获取是不是已经上报过
        String reported = getPrefs().getString(this.application, reportedKey, String.valueOf(false));

        if (!StringUtils.parseBoolean(reported)) {

            //只上报第1到7天
            if (day < 1 || day > 7) {
                log("" + day + "天打开，不用上报");
                return;
            }

            // Day 2, for example, becomes "day_2_start", which is sent both to AppsFlyer and
            // through AnalyticsBundleSender.
            String msg = "day_" + day + "_start";
            this.trackSimpleEvent(context, msg);
            AnalyticsBundleSender.logEvent(msg, new Bundle());

            //保存本地已经上报过单独的AF
            getPrefs().setString(this.application, reportedKey, String.valueOf(true));
        } else {

            //如果上报过了就不用重复上报了
            log(day + "日留存已经上报");

        }

    }

    // 主动触发之前挂起的留存事件
    private void triggerPendingNextDay() {
        // The replay runs only if a call was held back; onEventNextDayStart then clears the flag.
        if (pendingNextDayStart) {
            onEventNextDayStart(UserApp.curApp());
        }
    }

    /**
     * This method does not check delayCompleted; the gating is done by its callers.
     */
    public void trackEvent(Context context, String name, Map<String, Object> param) {
        if (context == null) {
            log("AF事件上报,ctx为空");
            return;
        }
        AppsFlyerLib.getInstance().logEvent(context, name, param, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                if (isEventReportEnabled()) {
                    trackCallback("send_event", "success", name, null, null);
                }
            }

            @Override
            public void onError(int errorCode, @NonNull String errorMessage) {
                if (isEventReportEnabled()) {
                    trackCallback("send_event", "fail", name, errorCode + "", errorMessage);
                }
            }
        });


        String msg = "" + name;
        if (param != null) {
            msg += ",param" + param.toString();

        }

        log(msg);
    }


    /**
     * Only logs the duration.
     */
    protected void logUsageDuration(Long durationMs, int count) {

        logDebug("AF获取用户时长：" + durationMs);
    }

    public void trackSimpleEvent(Context ctx, String eventName) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("", 1);
        trackEvent(ctx, eventName, eventValue);
    }


    /**
     * For channels whose name lacks "google", the SDK's own IMEI and Android ID collection is
     * turned off and DevicesUtils values are supplied instead. OAID collection is enabled only
     * above Android P. A null channel changes nothing.
     */
    protected void configureDeviceIds() {
        String channel = ChannelUtil.getInstance().getChannel();
        if (channel != null && !channel.contains("google")) {
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            AppsFlyerLib.getInstance().setImeiData(DevicesUtils.getImei());
            AppsFlyerLib.getInstance().setAndroidIdData(DevicesUtils.getAndroidId(application));
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                AppsFlyerLib.getInstance().setCollectOaid(true);
            }
        }
    }

    /**
     * Revenue is scaled by a rate. The rate comes from the online revenue_proportion if set, else
     * the ads constant, else 0.7, and an online value of exactly -1 counts as unset. For example,
     * an amount of 10.0 at the default rate sends af_revenue 7.0.
     */
    protected void trackRevenue(Context context, Float contentAmount, String contentType, String contentId, String currency) {
        if (!delayCompleted) {
            log("AF延迟没有结束onEventRevenueProtected直接return");
            return;
        }

        float rate = 0.7F;

        String onlineParamsConfig = AppVersionUtils.getOnlineConfigParams("revenue_proportion");
        float tempRate = StringUtils.getFloatOrDefault(onlineParamsConfig, -1.0f);
        if (tempRate != -1.0f) {
            rate = tempRate;
        } else {
            String advRate = ConstantReader.getAdsString("revenue_proportion", null);
            try {
                if (advRate != null) {
                    rate = Float.parseFloat(advRate);
                }
            } catch (NumberFormatException exception) {
            }
        }

        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_revenue", contentAmount * rate);
        eventValues.put("af_content_type", contentType);
        eventValues.put("af_content_id", contentId);
        eventValues.put("af_currency", currency);
        trackEvent(context, "in_app_purchase", eventValues);

        logDebug("Appsflyer触发了收入统计contentId/amount/proportion/currency/：" + contentId + "," + contentAmount + "," + rate + "," + currency + ";");
    }

    /**
     * Each level sends "af_level_achieved" with af_level, plus "time_level_<level>" (level 5 gives
     * "time_level_5") to AppsFlyer and AnalyticsBundleSender.
     */
    protected void trackTimeLevel(int level) {
        if (!delayCompleted) {
            log("AF延迟没有结束onEventTimeStaticByAppsflyer直接return");
            return;
        }

        Context ctx = UserApp.curApp();
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_level", level);
        trackEvent(ctx, "af_level_achieved", eventValues);

        String eventName = "time_level_" + level;
        this.trackSimpleEvent(ctx, eventName);
        AnalyticsBundleSender.logEvent(eventName, new Bundle());

        log("上报给AF服务器时长事件级：" + level);
    }

    // 更新卸载统计的 uninstall token
    public void updateUninstallToken(String token) {
        logDebug("updateServerUninstallToken：" + token);
        AppsFlyerLib.getInstance().updateServerUninstallToken(UserApp.curApp(), token);
    }

    protected void initSdk(Application application) {

        logDebug("开始AF性能事件【performance_AF_INIT_TIME】时间统计");

        // The APPSFLYER_ID ads constant is used when non-empty, otherwise the result of
        // decryptString.
        String afKEY = ConstantReader.getAdsString("APPSFLYER_ID", decryptString(placeholder));
        if( TextUtils.isEmpty(afKEY)){
            afKEY = decryptString(placeholder);
        }

        String afHost = placeholder;
        // setHost is called only for a non-empty host; otherwise the SDK keeps its default.
        if (!TextUtils.isEmpty(afHost)) {
            AppLogger.debug("COM-AppsFlyerProvider", "New af route host make effects!");
            AppsFlyerLib.getInstance().setHost(placeholder, afHost);
        } else {
            AppLogger.debug("COM-AppsFlyerProvider", "Default af route host make effects!");
        }
        AppsFlyerLib.getInstance().init(afKEY, null, application);
        this.configureDeviceIds();

        // enable logging in debug mode
        if (UserApp.isDebugVersion() || AppLogger.isLogEnabled()) {
            logDebug( "");
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // In delayed mode the SDK waits for a customer id. Outside foreign regions the timer
        // supplies it after 4*60*1000 = 240000 ms; in foreign regions only triggerDelayedReport
        // does.
        if (delayReport) {
            // 开启延时功能
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);

            if (!RegionUtils.isForeign()) {
                mainHandler.postDelayed(this::runDelayedInit, 4 * 60 * 1000);
            }

        } else {
            // In normal mode consent and customer id are set before start, so startAppsFlyer can
            // mark the delay as done at once.
            setConsentData();
            AppsFlyerLib.getInstance().setCustomerUserId(DevicesUtils.getDeviceId() + "|" + AppIdentityUtils.getInstance().getUmengAppKey());
            logInfo("AppsFlyer init success");
        }
        // Set before start, so a repeated initAppsFlyer is ignored even while start is still
        // pending.
        this.initialized = true;
        this.startAppsFlyer();
    }

}
