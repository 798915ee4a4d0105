// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

/** The server answered with a status outside 2xx. */
public class ServerError extends VolleyError {
    ServerError(NetworkResponse response) {
        super(response);
    }
}
