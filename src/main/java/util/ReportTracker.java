package util;

import java.io.File;

public class ReportTracker {
    /** An uploaded log file is done with: it is deleted. */
    public static void markReported(String path) {
        new File(path).delete();
    }
}
