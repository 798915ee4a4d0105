package perf;

/** One distinct frame of a jank's sampled stacks. */
public class StackFrame {
    public final int frameId;
    public final String methodKey;
    public final StackTraceElement element;

    public StackFrame(int frameId, String methodKey, StackTraceElement element) {
        this.frameId = frameId;
        this.methodKey = methodKey;
        this.element = element;
    }
}
