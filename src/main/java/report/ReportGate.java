package report;

public class ReportGate {
    /** A window is worth a report when an enabled monitor saw something in it. */
    public static boolean isReportable(FrameStats stats, boolean fpsEnabled, boolean hangEnabled, boolean jankEnabled) {
        return (fpsEnabled && stats.renderedFrameCount > 0) || (hangEnabled && stats.hangCount > 0)
                || (jankEnabled && stats.jankCount > 0);
    }
}
