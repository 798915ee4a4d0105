// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

/** A failed request; networkResponse is set when the server answered (non-2xx). */
public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    VolleyError() {
        networkResponse = null;
    }

    VolleyError(NetworkResponse response) {
        super("HTTP " + response.statusCode);
        networkResponse = response;
    }

    VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
