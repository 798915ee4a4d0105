// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.util.Map;

public class HttpHeaderParser {
    private HttpHeaderParser() {
    }

    /** The stand-in keeps no response cache, so there is no cache entry: always null. */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        return null;
    }

    /** The charset parameter of Content-Type, or the default. */
    static String parseCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = headers != null ? headers.get("Content-Type") : null;
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return defaultCharset;
    }
}
