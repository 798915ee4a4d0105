/*
 * Immutable record of one slow main-thread window, holding its time bounds, scene, monitor thread
 * name, foreground flag and the stack and heap samples taken inside it.
 */
package com.common.apm.bean;

import java.util.List;

/** One main-thread window at or over the jank threshold, with its stack and heap samples. */
public class JankRecord {
    public final long startMs;
    public final long endMs;
    public final long usageDurationMs;
    public final String sceneName;
    public final String monitorThread;
    public final List<TimedStackSample> samples;
    public final List<HeapSample> gcSamples;
    public final boolean foreground;

    public JankRecord(long startMs, long endMs, long usageDurationMs, String sceneName, String monitorThread,
                      List<TimedStackSample> samples, List<HeapSample> gcSamples, boolean foreground) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.usageDurationMs = usageDurationMs;
        this.sceneName = sceneName;
        this.monitorThread = monitorThread;
        // Stored as passed, not copied, so the caller must not change these lists afterwards.
        this.samples = samples;
        this.gcSamples = gcSamples;
        this.foreground = foreground;
    }

    /**
     * Wall span of the window, e.g. start 1000 and end 1250 give 250; usageDurationMs is a
     * separate value and is not derived here.
     */
    public long durationMs() {
        return endMs - startMs;
    }
}
