// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

/** Priority of a queue's worker threads. */
public enum ThreadPriorityEnum {
    SLIGHT_HIGH(Thread.NORM_PRIORITY + 1);

    final int javaPriority;

    ThreadPriorityEnum(int javaPriority) {
        this.javaPriority = javaPriority;
    }
}
