// Stand-in for the analytics SDK's start-up.
package analytics;

import android.content.Context;

public class AnalyticsInitializer {
    public static void init(Context context) {
        AnalyticsSdk.startSession(context);
    }
}
