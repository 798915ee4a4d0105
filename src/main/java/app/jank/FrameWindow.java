/*
 * Holds one window's start time, foreground flag, end time and closed flag, plus the stack and GC
 * samples gathered during it.
 */
package app.jank;

import com.common.apm.bean.HeapSample;
import com.common.apm.bean.TimedStackSample;

import java.util.ArrayList;

/** 单个窗口的累计统计。 */
public final class FrameWindow {
    public final long startMs;
    public final boolean foreground;
    public long endMs;
    public boolean closed;
    public final ArrayList<TimedStackSample> stackSamples = new ArrayList<>();
    public final ArrayList<HeapSample> gcSamples = new ArrayList<>();

    public FrameWindow(long startMs, boolean foreground) {
        this.startMs = startMs;
        this.foreground = foreground;
    }
}
