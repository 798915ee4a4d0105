/*
 * Collects process facts from /proc/self for crash reports: the open file descriptors with their
 * link targets, and the raw limits table. forThread returns the name unchanged.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Thread and process facts added to crash reports. */
public class SystemInfo {
    public static String forThread(String name) {
        return name;
    }

    /** The number of open file descriptors and their targets. */
    public static String fdInfo() {
        File[] fds = new File("/proc/self/fd").listFiles();
        // listFiles gives null when the directory cannot be listed, and then the report is empty.
        if (fds == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("count:" + fds.length + "\n");
        for (File fd : fds) {
            try {
                sb.append(fd.getName()).append(" -> ").append(Files.readSymbolicLink(fd.toPath())).append('\n');
            } catch (IOException | UnsupportedOperationException e) {
                // A descriptor whose link cannot be read is still listed, by its number alone.
                sb.append(fd.getName()).append('\n');
            }
        }
        return sb.toString();
    }

    public static String processLimits() {
        try {
            return new String(Files.readAllBytes(new File("/proc/self/limits").toPath()));
        } catch (IOException e) {
            // A read failure gives an empty string instead of failing the report.
            return "";
        }
    }
}
