/*
 * Records the caller's callback, reports the work mode and the maximum thread count of
 * AppExecutors' executor to it at init, and hands out that executor.
 */
package com.common.common.workmanager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import app.exec.AppExecutors;
import callback.WorkManagerCallback;

/** The app's background work runs on the one shared executor of AppExecutors. */
public class WorkManagerHelper {
    private static WorkManagerCallback callback;

    public static void init(boolean debug, String mode, WorkManagerCallback workManagerCallback) {
        callback = workManagerCallback;
        HashMap<String, Object> info = new HashMap<>();
        info.put("mode", mode);
        info.put("max_threads", AppExecutors.executor.getMaximumPoolSize());
        if (debug) {
            // Logging happens only in debug, but onReport below runs either way, so the callback
            // passed to init must not be null.
            callback.log("COM-WorkManager", "init " + info);
        }
        callback.onReport(info);
    }

    public static ExecutorService getExecutor() {
        return AppExecutors.executor;
    }
}
