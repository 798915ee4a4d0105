/*
 * Takes a HeapSample stamped with the given offset, filling in heap use in KB and the ART GC
 * counters read through Debug.getRuntimeStat.
 */
package perf;

import android.os.Debug;

import com.common.apm.bean.HeapSample;

public class OffsetSampleFactory {
    /** Reads the heap and the runtime's GC counters now. */
    public static HeapSample create(long offsetMs) {
        Runtime runtime = Runtime.getRuntime();
        HeapSample sample = new HeapSample();
        sample.offsetMs = offsetMs;
        // Used heap is total minus free: 64 MiB total with 16 MiB free gives 49152 KB.
        sample.heapAllocatedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        sample.heapMaxMemoryKb = runtime.maxMemory() / 1024;
        sample.gcCount = stat("art.gc.gc-count");
        sample.gcTimeMs = stat("art.gc.gc-time");
        sample.blockingGcCount = stat("art.gc.blocking-gc-count");
        sample.blockingGcTimeMs = stat("art.gc.blocking-gc-time");
        return sample;
    }

    private static long stat(String name) {
        try {
            return Long.parseLong(Debug.getRuntimeStat(name));
        } catch (RuntimeException e) {
            // A null or non-numeric stat makes parseLong throw, and the -1 lets GcStats mark the
            // stats unavailable.
            return -1L;
        }
    }
}
