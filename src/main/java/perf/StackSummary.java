package perf;

import java.util.List;

/** The longest run of one stack in a jank window and the longest-running leaf frame. */
public class StackSummary {
    public final long keyStackDurationMs;
    public final long leafNodeMaxDurationMs;
    public final boolean systemStack;
    public final List<StackTraceElement> frames;

    public StackSummary(long keyStackDurationMs, long leafNodeMaxDurationMs, boolean systemStack, List<StackTraceElement> frames) {
        this.keyStackDurationMs = keyStackDurationMs;
        this.leafNodeMaxDurationMs = leafNodeMaxDurationMs;
        this.systemStack = systemStack;
        this.frames = frames;
    }
}
