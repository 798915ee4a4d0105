package com.common.common.workmanager;

import app.exec.AppExecutors;

/** Runs WorkTasks on the app's one shared executor. */
public class WorkTaskManager {
    public static void submit(WorkTask task) {
        AppExecutors.executor.execute(task);
    }
}
