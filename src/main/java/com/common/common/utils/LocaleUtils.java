package com.common.common.utils;

import android.content.Context;

import java.util.Locale;

public class LocaleUtils {
    private static final LocaleUtils INSTANCE = new LocaleUtils();

    public static LocaleUtils getInstance() {
        return INSTANCE;
    }

    /** The language of the app's current configuration, e.g. "en". */
    public String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage();
    }
}
