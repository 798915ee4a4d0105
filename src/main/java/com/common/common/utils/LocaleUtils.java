package com.common.common.utils;

import android.content.Context;

public class LocaleUtils {
    private static final LocaleUtils INSTANCE = new LocaleUtils();

    public static LocaleUtils getInstance() {
        return INSTANCE;
    }

    /** The language of the app's current configuration, e.g. "en". */
    public String getLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
