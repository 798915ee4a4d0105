/*
 * Turns a jank record's timed stack samples into a SampledStack. Each distinct class-method-line
 * key becomes one StackFrame, shared through the stack's frame map. Each sample becomes a list of
 * frame ids with a clamped time slice. The sampled time is summed and given as a share of the
 * jank's duration.
 */
package perf;

import com.common.apm.bean.JankRecord;
import com.common.apm.bean.TimedStackSample;

import java.util.ArrayList;
import java.util.List;

public class SampledStackBuilder {
    /** Each sample covers its clamped offset up to the next sample's (the last: the total), as in JankMonitor. */
    public static SampledStack build(JankRecord record) {
        SampledStack stack = new SampledStack();
        stack.samples = new ArrayList<>();
        long totalMs = record.durationMs();
        List<TimedStackSample> samples = record.samples;
        for (int index = 0; index < samples.size(); index++) {
            // Offsets are clamped into [0, totalMs]. For example, with a total of 100 and offsets
            // 40 and 130, the slices are 40–100 and 100–100.
            long startMs = Math.max(0L, Math.min(totalMs, samples.get(index).offsetMs));
            // An end is never before its start, so a later sample with a smaller offset adds zero
            // time, not negative time.
            long endMs = index + 1 < samples.size()
                    ? Math.max(startMs, Math.min(totalMs, samples.get(index + 1).offsetMs)) : totalMs;
            List<Integer> frameIds = new ArrayList<>();
            List<StackTraceElement> frames = samples.get(index).frames;
            // The walk starts from the last element, so ids are stored in reverse of the frames
            // list. New ids are the map's size at insertion, so ids run 0, 1, 2… in first-seen
            // order.
            for (int i = frames.size() - 1; i >= 0; i--) {
                String key = StackTraceUtil.frameKey(frames.get(i));
                StackFrame frame = stack.frames.get(key);
                if (frame == null) {
                    frame = new StackFrame(stack.frames.size(), key, frames.get(i));
                    stack.frames.put(key, frame);
                }
                frameIds.add(frame.frameId);
            }
            stack.samples.add(new StackSample(index, startMs, endMs, frameIds));
            stack.sampledDurationMs += endMs - startMs;
        }
        // A zero total duration gives a coverage of 0 instead of dividing by zero.
        stack.sampleCoverage = totalMs > 0 ? (double) stack.sampledDurationMs / totalMs : 0.0;
        return stack;
    }
}
