/*
 * Adapts the AppsFlyerProvider interface to the AppsFlyerProvider2 singleton. Each method forwards
 * its arguments to one call on getInstance(), usually under a different method name, and the
 * adapter keeps no state of its own.
 */
package app.provider;

import android.app.Application;
import android.content.Context;

import com.common.route.statistic.af.AppsFlyerProvider;

import java.util.Map;

public class AppsFlyerAdapter implements AppsFlyerProvider {

    @Override
    public void initSDK(Application context, boolean isDebug) {
        AppsFlyerProvider2.getInstance().initAppsFlyer(context, isDebug);
    }

    @Override
    public void onEventNextDayStart(Context context) {
        AppsFlyerProvider2.getInstance().onEventNextDayStart(context);
    }

    @Override
    public void onEventOnLineTime(Long duration, int count) {
        AppsFlyerProvider2.getInstance().logUsageDuration(duration, count);
    }

    @Override
    public void manualStartLogSession() {
        // A manual session start is mapped to triggerDelayedReport on the singleton.
        AppsFlyerProvider2.getInstance().triggerDelayedReport();
    }

    @Override
    public void onEventOnLineTimeNum(int num) {
        AppsFlyerProvider2.getInstance().trackTimeLevel(num);
    }

    @Override
    public void updateServerUninstallToken(String uninstallToken) {
        AppsFlyerProvider2.getInstance().updateUninstallToken(uninstallToken);
    }

    @Override
    public void onEventRevenue(Context context, Float revenue, String productId, String currency, String planId) {
        // The argument order differs from the interface: planId moves ahead of productId, and
        // currency stays last.
        AppsFlyerProvider2.getInstance().trackRevenue(context, revenue, planId, productId, currency);
    }

    @Override
    public void onEvent(Context context, String eventName) {
        AppsFlyerProvider2.getInstance().trackSimpleEvent(context, eventName);
    }

    @Override
    public void onEvent(Context context, String eventName, Map<String, Object> eventValues) {
        AppsFlyerProvider2.getInstance().trackEvent(context, eventName, eventValues);
    }
}
