/*
 * Reads the app's own version name from the package manager through one shared instance.
 */
package com.common.common.utils;

import android.content.Context;

public class ProcessInfoUtils {
    private static final ProcessInfoUtils INSTANCE = new ProcessInfoUtils();

    public static ProcessInfoUtils getInstance() {
        return INSTANCE;
    }

    /** The app's version name. */
    public String getMetaData(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure, such as the package lookup throwing, gives an empty string.
            return "";
        }
    }
}
