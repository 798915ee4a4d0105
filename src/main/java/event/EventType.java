package event;

/** Kinds of APM event; crashType is the exception type the report carries (0 Java crash, 1 caught Java error, 3 game error). */
public enum EventType {
    JANK(-1), OOM(0), CRASH_JAVA(0), ERROR(1), U3D(3);

    public final int crashType;

    EventType(int crashType) {
        this.crashType = crashType;
    }
}
