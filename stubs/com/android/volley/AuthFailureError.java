// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

/** Declared by Request.getParams(); nothing in this stand-in raises it. */
public class AuthFailureError extends VolleyError {
    AuthFailureError() {
    }
}
