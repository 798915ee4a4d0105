// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

/**
 * Network monitor registered with VolleySingleton.registerIntercepter. The stand-in asks
 * isRequestOnIntercept(url, bizName) for each request and, when true, calls networkOnStart
 * and then networkOnSuccess or networkOnFail; the other methods are the fork's and are not called.
 */
public interface RequestIntercepter {
    boolean isRequestOnIntercept(String url, String customS);

    void networkOnStart(String url, String customSPara, String code);

    void networkOnSuccess(String url, String customSPara, int httpCode, String code);

    void networkOnFail(String url, String customSPara, String error, int httpCode, String code);

    void networkOnCodeFail(String url, String customSPara, String error, String requestCode, int netWorkCode, String backCode);

    void networkOnTimeoutFail(String url, String error, String requestCode, int ourCode, String backCode);

    boolean isNetworkReachable();
}
