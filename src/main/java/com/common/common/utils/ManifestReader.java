/*
 * Fetches the app's own ApplicationInfo with its manifest meta-data bundle filled in.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestReader {
    public static class InfoLoader {
        /** The app's ApplicationInfo with its manifest meta-data. */
        public static ApplicationInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
            // Without GET_META_DATA the metaData field would be null; a package lookup failure is
            // thrown to the caller.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
    }
}
