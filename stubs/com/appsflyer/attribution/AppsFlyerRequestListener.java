// Stand-in for the AppsFlyer SDK's request listener (outside attribution service).
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
