// Stand-in for the APM's native crash library (its .so is not here): no native reports are ever pending.
package com.common.apm.ability;

public class NativeReportAbility {
    private static final NativeReportAbility instance = new NativeReportAbility();

    public static NativeReportAbility getInstance() {
        return instance;
    }

    /** Writes out pending native reports; there are none without the library. */
    public void flush() {
    }
}
