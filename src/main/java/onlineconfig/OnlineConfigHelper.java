package onlineconfig;

import android.content.Context;

import app.onlineconfig.OnlineConfigCache;
import app.onlineconfig.OnlineConfigManager;
import app.onlineconfig.OnlineConfigManager2;

/** The public face of the online config (app.onlineconfig): starts the sync and serves its params. */
public class OnlineConfigHelper {
    private static OnlineConfigHelper instance;
    private final OnlineConfigCache cache = new OnlineConfigCache();
    private final OnlineConfigManager2 callback = new OnlineConfigManager2();
    private OnlineConfigManager manager;

    private static synchronized OnlineConfigHelper getInstance() {
        if (instance == null) {
            instance = new OnlineConfigHelper();
        }
        return instance;
    }

    /** Starts syncing with the config server; after each sync the pending A/B event callbacks are sent. */
    public static synchronized void start(Context context) {
        OnlineConfigHelper helper = getInstance();
        if (helper.manager == null) {
            helper.cache.loadCachedHash();
            helper.manager = new OnlineConfigManager(context, helper.cache, helper.callback);
            helper.callback.addConfigSuccessListener(helper.manager::reportPendingEvents);
            helper.manager.start();
        }
    }

    /** The game has started: the load state it was not yet told is sent. */
    public static void onGameInitialized() {
        getInstance().callback.onGameInitialized();
    }

    public static boolean isConfigLoaded() {
        return getInstance().cache.isReady();
    }

    public static String getConfig(String key) {
        return getInstance().cache.getParam(key);
    }

    public static String getConfigText(String key) {
        return getConfig(key);
    }

    public static void addConfigSuccessListener(OnlineConfigListener listener) {
        getInstance().callback.addConfigSuccessListener(listener);
    }

    public static void removeConfigSuccessListener(OnlineConfigListener listener) {
        getInstance().callback.removeConfigSuccessListener(listener);
    }
}
