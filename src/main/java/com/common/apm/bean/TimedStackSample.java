package com.common.apm.bean;

import java.util.Arrays;
import java.util.List;

/** A main-thread stack taken offsetMs after its window opened; innermost frame first. */
public class TimedStackSample {
    public final long offsetMs;
    public final List<StackTraceElement> frames;

    public TimedStackSample(long offsetMs, StackTraceElement[] frames) {
        this.offsetMs = offsetMs;
        this.frames = Arrays.asList(frames);
    }
}
