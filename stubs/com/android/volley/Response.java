// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

/** A parsed reply, as returned by Request.parseNetworkResponse. */
public class Response<T> {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    final T result;

    private Response(T result) {
        this.result = result;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<>(result);
    }
}
