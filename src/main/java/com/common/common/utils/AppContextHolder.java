/*
 * Returns the Context held through a weak reference, or null when none is set or it has been
 * garbage collected.
 */
package com.common.common.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Context 持有者（弱引用）。
 */
public class AppContextHolder {
    private static WeakReference<Context> contextRef;

    public static Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        }
        return null;
    }
}
