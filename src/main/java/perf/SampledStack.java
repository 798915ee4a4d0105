package perf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A jank's samples with their frames stored once. */
public class SampledStack {
    public final Map<String, StackFrame> frames = new LinkedHashMap<>();
    public List<StackSample> samples;
    public long sampledDurationMs;
    public double sampleCoverage;
}
