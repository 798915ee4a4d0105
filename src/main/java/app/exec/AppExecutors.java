/*
 * Provides a main-thread Handler and a small shared background pool whose rejected tasks are
 * silently dropped.
 */
package app.exec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AppExecutors {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ThreadPoolExecutor executor;

    static {
        ThreadFactory threadFactory = new NamedThreadFactory();
        RejectedExecutionHandler handler = new SilentRejectHandler();
        int seconds = 30;
        // With this bounded queue a second thread starts only once 5 tasks wait; if none finish,
        // the 8th task submitted is rejected.
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(5);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 2, seconds, TimeUnit.SECONDS,
                workQueue, threadFactory, handler);
        // Lets the pool shrink to zero threads after 30 idle seconds.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
    }

}
