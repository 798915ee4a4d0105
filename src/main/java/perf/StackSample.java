package perf;

import java.util.List;

/** One stack sample as frame ids (root to leaf) and the time slice it covers. */
public class StackSample {
    public final int sampleIndex;
    public final long startOffsetMs;
    public final long endOffsetMs;
    public final long durationMs;
    public final int stackHash;
    public final List<Integer> frameIds;

    public StackSample(int sampleIndex, long startOffsetMs, long endOffsetMs, List<Integer> frameIds) {
        this.sampleIndex = sampleIndex;
        this.startOffsetMs = startOffsetMs;
        this.endOffsetMs = endOffsetMs;
        this.durationMs = endOffsetMs - startOffsetMs;
        this.stackHash = frameIds.hashCode();
        this.frameIds = frameIds;
    }
}
