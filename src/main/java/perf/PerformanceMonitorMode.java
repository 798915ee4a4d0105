package perf;

/** How the performance monitors run beside another APM: alone, beside it, or not at all. */
public enum PerformanceMonitorMode {
    EXCLUSIVE, COEXIST, DISABLED
}
