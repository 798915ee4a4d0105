/*
 * Runs a TaskRunner on its own HandlerThread and drives it with three messages: execute, retry
 * after 5 s on failure, and complete. After a success or after giving up, it queues the next run
 * 30 minutes later. Task runs and all listener callbacks except onStart happen on the scheduler
 * thread. start and stop flip running, which handleMessage checks before acting on any message, so
 * stopped schedulers ignore leftover messages. start does nothing while already running.
 */
package app.onlineconfig;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

class TaskScheduler {
    private final int MSG_WHAT_EXECUTE = 1;
    private final int MSG_WHAT_RETRY = 2;
    private final int MSG_WHAT_COMPLETE = 3;
    /**
     * retryCount reaching this value ends a retry burst and triggers onGiveUp.
     */
    private final int MAX_RETRY = 10;
    private final int RETRY_INTERVAL = 5 * 1000;
    private final int EXECUTE_INTERVAL = 30 * 60 * 1000;

    private final TaskRunner taskRunner;
    private final HandlerThread thread;
    private Handler handler;
    private SchedulerListener listener;
    private int retryCount = 0;
    private volatile boolean running = false;
    /**
     * True only while taskRunner.run is in progress on the scheduler thread.
     */
    private volatile boolean executing = false;
    public interface SchedulerListener {
        void onStart();
        void onGiveUp();
        void onRetry(int runCount);
        void onResult(ConfigResult result);
    }

    public TaskScheduler(TaskRunner runner) {
        this.taskRunner = runner;
        thread = new HandlerThread("OCTaskScheduler");
        thread.start();
        handler = new SchedulerHandler(thread.getLooper());
    }

    public boolean isExecuting() {
        return executing;
    }

    public void setListener(SchedulerListener listener) {
        this.listener = listener;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * onStart runs on the caller's thread; the first execution is queued, not run inline.
     */
    public void start() {
        if (running) return;
        running = true;
        retryCount = 0;
        SchedulerListener listener = this.listener;
        if (listener != null) listener.onStart();
        handler.sendEmptyMessage(MSG_WHAT_EXECUTE);
    }

    /**
     * Clears every queued message; a run already in progress finishes, but the messages it posts
     * are dropped because running is false.
     */
    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
    }

    public interface TaskRunner {
        ConfigResult run() throws Exception;
    }

    private class SchedulerHandler extends Handler {
        public SchedulerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Removing any queued retry first keeps at most one retry pending.
         */
        private void handleError(Exception e) {
            removeMessages(MSG_WHAT_RETRY);
            OnlineParamStorage.logOnlineParam(e.getMessage() + "");
            sendEmptyMessageDelayed(MSG_WHAT_RETRY, RETRY_INTERVAL);
        }

        private void executeTask() {
            // 执行核心任务
            try {
                executing = true;
                ConfigResult result = taskRunner.run();
                // A null result throws here and lands in the generic catch, which stops the
                // scheduler.
                if (result.success) {
                    // Completion is posted as a message rather than handled inline, so it also
                    // passes the running check.
                    Message message = new Message();
                    message.obj = result;
                    message.what = MSG_WHAT_COMPLETE;
                    sendMessage(message);
                } else {
                    removeMessages(MSG_WHAT_RETRY);
                    sendEmptyMessageDelayed(MSG_WHAT_RETRY, RETRY_INTERVAL);
                }
            } catch (InterruptedException | TimeoutException | ExecutionException e) {
                handleError(e);
            } catch (Exception e) {
                OnlineParamStorage.logOnlineParam(e.getMessage() + "");
                stop();
            } finally {
                executing = false;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (!running) return;
            switch (msg.what) {
                case MSG_WHAT_EXECUTE:
                    executeTask();
                    break;
                case MSG_WHAT_RETRY:
                    // Trace: the first run fails, then retries 1 to 9 each rerun the task; the
                    // 10th retry message gives up, so there are ten runs about 50 s apart in
                    // total.
                    retryCount++;
                    if (retryCount >= MAX_RETRY) {
                        // 重试次数到达上限，通知监听者并延后重新执行任务
                        if (listener != null) {
                            listener.onGiveUp();
                        } else {
                            // With no listener, nothing is queued and retryCount stays at the
                            // limit, so no further runs happen while running stays true.
                            return;
                        }
                        retryCount = 0;
                        removeMessages(MSG_WHAT_EXECUTE);
                        sendEmptyMessageDelayed(MSG_WHAT_EXECUTE, EXECUTE_INTERVAL);
                        return;
                    }
                    if (listener != null) {
                        listener.onRetry(retryCount);
                    }
                    executeTask();
                    break;
                case MSG_WHAT_COMPLETE:
                    // The listener is still called with null if the message carries no
                    // ConfigResult.
                    ConfigResult result = null;
                    if (listener != null) {
                        if (msg.obj instanceof ConfigResult) {
                            result = (ConfigResult) msg.obj;
                        }
                        listener.onResult(result);
                    }
                    // A success resets the retry budget, and the next periodic run is queued once,
                    // replacing any pending execute.
                    retryCount = 0;
                    removeMessages(MSG_WHAT_EXECUTE);
                    sendEmptyMessageDelayed(MSG_WHAT_EXECUTE, EXECUTE_INTERVAL);
                    break;
            }
        }
    }
}
