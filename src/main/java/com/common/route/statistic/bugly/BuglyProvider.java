package com.common.route.statistic.bugly;

import android.content.Context;

import java.util.Map;

/** Crash and APM reporting, as the app and the game reach it. */
public interface BuglyProvider {
    void initBugly(Context context);

    void reportActiveEvent(String eventName, Map<String, Object> params);

    boolean isSupportAPM();

    void postCatchedException(Throwable e);

    void setExceptionExtrasFromGameStatic(String key, String value);

    void reportException(int errorType, String name, String msg, String stack, boolean isCrash);

    boolean isHappenException();
}
