package util;

import android.app.Application;
import android.content.Context;

import com.common.common.workmanager.WorkTask;

import app.exec.AppExecutors;

/** APM and other background work, on the app's one executor. */
public class AsyncExecutor {
    /**
     * Tasks queue on the shared pool. An urgent one (a crash report, before the process ends) runs on a thread of
     * its name and has run when this returns.
     */
    public static void execute(Runnable task, String name, boolean urgent) {
        if (!urgent) {
            AppExecutors.executor.execute(task);
            return;
        }
        Thread thread = new Thread(task, name);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void submit(WorkTask task) {
        execute(task, task.getName(), false);
    }

    /** "process/thread", e.g. "water.color.sort.puzzle.games/main". */
    public static String describeThread(Context context, Thread thread) {
        return Application.getProcessName() + "/" + thread.getName();
    }
}
