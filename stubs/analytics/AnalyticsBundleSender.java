// Stand-in for the Bundle-based analytics SDK (Firebase-style events): it hands each event to the AnalyticsSdk stand-in.
package analytics;

import android.os.Bundle;

public class AnalyticsBundleSender {
    public static void logEvent(String name, Bundle params) {
        AnalyticsSdk.trackCustomEvent(null, name, new java.util.HashMap<>(bundleToMap(params)));
    }

    private static java.util.Map<String, Object> bundleToMap(Bundle params) {
        java.util.Map<String, Object> map = new java.util.HashMap<>();
        for (String key : params.keySet()) {
            map.put(key, params.get(key));
        }
        return map;
    }
}
