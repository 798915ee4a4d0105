// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * One HTTP request. Subclasses parse the reply on a worker thread (parseNetworkResponse) and
 * receive it on the main thread (deliverResponse); failures go to the ErrorListener on the main thread.
 */
public abstract class Request<T> {
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    final int method;
    final String url;
    private final Response.ErrorListener errorListener;
    private final String requestUUID = UUID.randomUUID().toString();
    RetryPolicy retryPolicy = new DefaultRetryPolicy(2500, 1, 1f);
    private Object tag;

    public Request(int method, String url, Response.ErrorListener listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
    }

    /** Service name reported to the RequestIntercepter. */
    public String getBizName() {
        return null;
    }

    /** Fork flag for its gateway encryption; the stand-in sends requests unchanged either way. */
    protected boolean useFrameworkEncryption() {
        return false;
    }

    /** Fork flag for its APISIX gateway; the stand-in sends requests unchanged either way. */
    public boolean isUseApiSix() {
        return false;
    }

    /** Form fields of a POST body (application/x-www-form-urlencoded, UTF-8); null for no body. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response);

    public String getRequestUUID() {
        return requestUUID;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** The stand-in keeps no response cache; accepted for the callers. */
    public Request<?> setShouldCache(boolean shouldCache) {
        return this;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /** The POST body made from getParams(), or null. */
    byte[] body() throws AuthFailureError {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    throw new IllegalArgumentException("Request#getParams() returned a null key or value: " + e);
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public String toString() {
        return (method == Method.POST ? "POST " : "GET ") + url + (tag != null ? " [" + tag + "]" : "");
    }
}
