package com.common.apm.bean;

/** Heap and GC counters read offsetMs after a window opened; -1 where the runtime gives none. */
public class HeapSample {
    public long offsetMs;
    public long heapAllocatedKb;
    public long heapMaxMemoryKb;
    public long gcCount;
    public long gcTimeMs;
    public long blockingGcCount;
    public long blockingGcTimeMs;
}
