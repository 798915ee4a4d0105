package com.common.common.net;

import android.app.Application;

/** The app's network settings. */
public class NetConfig {
    private static final NetConfig instance = new NetConfig();

    public static NetConfig getInstance() {
        return instance;
    }

    /** Nothing in this app turns the sensitive-word check off. */
    public boolean isSensitiveCheckEnabled(Application application) {
        return true;
    }
}
