package util;

import android.app.Application;
import android.content.Context;

import com.common.common.workmanager.WorkTask;

import app.exec.AppExecutors;

/** APM and other background work, on the app's one executor. */
public class AsyncExecutor {
    /** name and urgent are kept for the callers: the shared pool runs tasks in order. */
    public static void execute(Runnable task, String name, boolean urgent) {
        AppExecutors.executor.execute(task);
    }

    public static void submit(WorkTask task) {
        execute(task, task.name, false);
    }

    /** "process/thread", e.g. "water.color.sort.puzzle.games/main". */
    public static String describeThread(Context context, Thread thread) {
        return Application.getProcessName() + "/" + thread.getName();
    }
}
