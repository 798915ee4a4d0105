/*
 * Sink for log lines with a tag, a message and a numeric level.
 */
package com.common.apm.interfaces;

public interface ILogger {
    void log(String tag, String msg, int level);
}
