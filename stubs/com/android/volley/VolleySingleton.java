// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

import android.content.Context;

/** The app-wide queue and the registered network monitor. */
public class VolleySingleton {
    private static VolleySingleton instance;
    static volatile RequestIntercepter intercepter;

    private final RequestQueue requestQueue = new RequestQueue(new RequestQueueConfig());

    private VolleySingleton() {
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static void registerIntercepter(RequestIntercepter requestIntercepter) {
        intercepter = requestIntercepter;
    }

    /**
     * The fork keeps these for its API-gateway (APISIX) signing/encryption. The stand-in does not
     * reproduce that layer: requests go out as the caller built them, so the values are not kept.
     */
    public static void initEncryptionData(String appId, String key, String publicKey) {
    }
}
