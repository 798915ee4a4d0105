// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

/** Connect or read timed out (after the retries of the RetryPolicy). */
public class TimeoutError extends VolleyError {
    TimeoutError(Throwable cause) {
        super(cause);
    }
}
