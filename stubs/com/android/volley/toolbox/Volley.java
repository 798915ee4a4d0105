// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.RequestQueueConfig;

public class Volley {
    private Volley() {
    }

    public static RequestQueue newRequestQueue(Context context, RequestQueueConfig config) {
        return new RequestQueue(config);
    }
}
