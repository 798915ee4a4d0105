/*
 * Supplies the CMStore's context, log sink and debug flag.
 */
package com.common.common.store;

import android.content.Context;

public interface CMStoreCallback {
    void log(String TAG, String msg);

    Context getContext();

    boolean isDebug();
}
