// Stand-in for the AppsFlyer SDK (outside attribution service): keeps its settings and records the sessions and events it is sent.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each session start and logged event in sent instead of sending them, and keeps settings
 * in public fields. A start while waiting for a customer user id, with none set, is held until
 * setCustomerIdAndLogSession.
 */
public class AppsFlyerLib {
    /** What was sent, in order: {event name, values}; a session start is "af_session" with the customer user id. */
    public final List<Object[]> sent = new CopyOnWriteArrayList<>();
    private static AppsFlyerLib instance;

    public String devKey;
    public String customerUserId;
    public String hostPrefix;
    public String host;
    public String imei;
    public String androidId;
    public String uninstallToken;
    public AppsFlyerConsent consent;
    public boolean tcfDataCollection;
    public boolean collectImei = true;
    public boolean collectAndroidId = true;
    public boolean collectOaid;
    public boolean debugLog;
    public AFLogger.LogLevel logLevel = AFLogger.LogLevel.NONE;
    private boolean waitForCustomerUserId;
    private boolean sessionHeld;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /**
     * The conversion listener is ignored here, while the SDK delivers attribution data to it.
     */
    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (waitForCustomerUserId && customerUserId == null) {
            sessionHeld = true;
        } else {
            logSession();
        }
        // Reports success at once and never calls onError, unlike the SDK, which answers after its
        // request.
        listener.onSuccess();
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    /** Sets the customer user id and sends the session held by waitForCustomerUserId. */
    public void setCustomerIdAndLogSession(String id, Context context) {
        customerUserId = id;
        if (sessionHeld) {
            sessionHeld = false;
            logSession();
        }
    }

    private void logSession() {
        Map<String, Object> values = new HashMap<>();
        values.put("customer_user_id", customerUserId);
        sent.add(new Object[]{"af_session", values});
    }

    public void logEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
        sent.add(new Object[]{name, values});
        listener.onSuccess();
    }

    /** The install's AppsFlyer id, made on the first call and kept in the SDK's preferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void setConsentData(AppsFlyerConsent consent) {
        this.consent = consent;
    }

    public void enableTCFDataCollection(boolean enable) {
        tcfDataCollection = enable;
    }

    public void setHost(String hostPrefix, String host) {
        this.hostPrefix = hostPrefix;
        this.host = host;
    }

    public void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public void setCollectOaid(boolean collect) {
        collectOaid = collect;
    }

    public void setImeiData(String imei) {
        this.imei = imei;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public void setLogLevel(AFLogger.LogLevel level) {
        logLevel = level;
    }

    public void setDebugLog(boolean debug) {
        debugLog = debug;
    }
}
