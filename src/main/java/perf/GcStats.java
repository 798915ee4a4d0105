/*
 * Summarises the first and last HeapSample of a list: GC count and time growth, blocking GC
 * growth, and heap use before and after, plus the heap maximum.
 */
package perf;

import com.common.apm.bean.HeapSample;

import java.util.List;

/** GC and heap change between the first and the last sample of a window. */
public class GcStats {
    public long gcCountDelta;
    public long gcTimeDeltaMs;
    public long blockingGcCountDelta;
    public long blockingGcTimeDeltaMs;
    public long heapAllocatedBeforeKb;
    public long heapAllocatedAfterKb;
    public long heapMaxMemoryKb;
    public boolean runtimeStatsAvailable;

    public static GcStats from(List<HeapSample> samples) {
        GcStats stats = new GcStats();
        if (samples.isEmpty()) {
            // An empty list leaves every field zero and runtimeStatsAvailable false.
            return stats;
        }
        HeapSample first = samples.get(0);
        HeapSample last = samples.get(samples.size() - 1);
        // A count of -1 marks a runtime stat that could not be read.
        stats.runtimeStatsAvailable = first.gcCount >= 0 && last.gcCount >= 0;
        stats.gcCountDelta = delta(first.gcCount, last.gcCount);
        stats.gcTimeDeltaMs = delta(first.gcTimeMs, last.gcTimeMs);
        stats.blockingGcCountDelta = delta(first.blockingGcCount, last.blockingGcCount);
        stats.blockingGcTimeDeltaMs = delta(first.blockingGcTimeMs, last.blockingGcTimeMs);
        stats.heapAllocatedBeforeKb = first.heapAllocatedKb;
        stats.heapAllocatedAfterKb = last.heapAllocatedKb;
        stats.heapMaxMemoryKb = last.heapMaxMemoryKb;
        return stats;
    }

    private static long delta(long before, long after) {
        // Growth is counted only when the first read is valid and the value never shrinks. 10 then
        // 14 gives 4, while -1 then 14, or 14 then 10, gives 0.
        return before >= 0 && after >= before ? after - before : 0L;
    }
}
