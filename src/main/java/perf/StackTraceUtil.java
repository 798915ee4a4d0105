package perf;

public class StackTraceUtil {
    /** Class, method and line of a frame, e.g. "a.B.run:12". */
    public static String frameKey(StackTraceElement element) {
        return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
    }
}
