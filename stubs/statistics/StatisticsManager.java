// Stand-in for the network statistics service of the analytics back end: it reports each watched request's outcome.
package statistics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import analytics.AnalyticsSdk;

public class StatisticsManager {
    private static final StatisticsManager INSTANCE = new StatisticsManager();

    public static StatisticsManager getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return true;
    }

    /** The request kinds (Volley biz names) whose outcome is reported. */
    public List<String> getRegisteredServices() {
        return Arrays.asList("remotecfg");
    }

    public boolean isEventEnabled(String biz) {
        return isEnabled() && getRegisteredServices().contains(biz);
    }

    public void reportEvent(HashMap<String, Object> params) {
        AnalyticsSdk.reportEvent("network_" + params.get("bizid"), params);
    }

    private void report(String result, String url, String code, Object detail) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("url", url);
        params.put("code", code);
        params.put("detail", detail);
        AnalyticsSdk.reportEvent("network_" + result, params);
    }

    public void onNetworkStart(String url, String code, String biz) {
        report("start", url, code, biz);
    }

    public void onNetworkSuccess(String url, String code, String biz, int httpCode) {
        report("success", url, code, httpCode);
    }

    public void onNetworkFail(String url, String code, String biz, String error, int httpCode) {
        report("fail", url, code, error);
    }

    public void onNetworkCodeFail(String url, String code, String biz, String error, String requestCode, int netWorkCode) {
        report("code_fail", url, code, error);
    }

    public void onNetworkTimeoutFail(String url, String code, String requestCode, int ourCode) {
        report("timeout", url, code, ourCode);
    }
}
