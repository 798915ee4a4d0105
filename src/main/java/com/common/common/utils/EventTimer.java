package com.common.common.utils;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Times named events; a timer with no start counts from the process start. */
public class EventTimer {
    private static final EventTimer INSTANCE = new EventTimer();
    private final Map<String, Long> durations = new ConcurrentHashMap<>();

    public static EventTimer getInstance() {
        return INSTANCE;
    }

    public void endTimer(String name) {
        durations.putIfAbsent(name, SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime());
    }

    /** The ended timer's duration in ms, or null. */
    public Long getDuration(String name) {
        return durations.get(name);
    }
}
