package onlineconfig;

/** The public face of the online config (app.onlineconfig). SKELETON: the online-config part fills it. */
public class OnlineConfigHelper {
    public static boolean isConfigLoaded() {
        return false;
    }

    public static String getConfig(String key) {
        return "";
    }

    public static String getConfigText(String key) {
        return getConfig(key);
    }

    public static void addConfigSuccessListener(OnlineConfigListener listener) {
    }

    public static void removeConfigSuccessListener(OnlineConfigListener listener) {
    }
}
