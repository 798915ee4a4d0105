/*
 * Names threads "ConcurrencyUtil#n", with n counting up from 1 for each factory instance; the
 * atomic counter keeps names unique when threads are created concurrently.
 */
package app.exec;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger threadCounter = new AtomicInteger(1);
    private static final String BASE_NAME = "ConcurrencyUtil";

    @Override
    public final Thread newThread(Runnable r) {
        String threadName = BASE_NAME + "#" + threadCounter.getAndIncrement();
        return new Thread(r, threadName);
    }
}
