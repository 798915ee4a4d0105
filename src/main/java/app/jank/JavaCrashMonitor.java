/*
 * Handles uncaught exceptions: reportJavaCrash applies the configured sampling rate, flushes
 * native reports and queues buildCrashEvent on AsyncExecutor. buildCrashEvent takes the innermost
 * cause's stack trace, picks OOM or CRASH_JAVA from it, adds device and thread details, and for
 * OOM also adds file descriptor and process limit data. After reporting, the saved defaultHandler
 * receives the same thread and exception.
 */
package app.jank;

import perf.DeviceInfo;

import android.content.Context;

import event.EventType;

import com.common.apm.ability.NativeReportAbility;
import com.common.apm.bean.EventPayload;
import com.common.apm.interfaces.EventDataReportInterface;

import util.AsyncExecutor;
import util.Logger;
import util.SystemInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Java 崩溃监控：作为 {@link Thread.UncaughtExceptionHandler} 采集未捕获异常并上报，
 * 之后交给原有的 handler 继续处理。
 */
public final class JavaCrashMonitor extends PerfMonitorBase implements Thread.UncaughtExceptionHandler {

    public static volatile JavaCrashMonitor sInstance;

    public static JavaCrashMonitor getInstance() {
        if (sInstance == null) {
            synchronized (JavaCrashMonitor.class) {
                if (sInstance == null) sInstance = new JavaCrashMonitor();
            }
        }
        return sInstance;
    }

    /**
     * Runs after reporting; when null, nothing further handles the exception.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    public boolean handlingCrash;

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Whatever reporting throws, errors included, is logged and swallowed so the previous handler still runs.
        try {
            reportJavaCrash(thread, throwable);
        } catch (Throwable e) {
            Logger.log("CrashJavaReportAbility", "handleException failed", 2);
        }
        // 交给原有的 handler 继续处理
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    public void reportJavaCrash(Thread thread, Throwable throwable) {
        // When isSampled rejects the configured rate, the crash is only logged by its exception
        // class name and not sent.
        float rate = config.getJavaCrashSampling();
        if (!isSampled(rate)) {
            String name = throwable != null ? throwable.getClass().getName() : "UnknownException";
            Logger.log("CrashJavaReportAbility", "Check java crash sampling failed, drop it, exception name: " + name, 2);
            return;
        }
        Logger.log("CrashJavaReportAbility", "receive uncaught exception", 2);
        EventDataReportInterface report = config.getDataReportInterface();
        // Native reports are flushed before the upload is queued, even when no report interface is
        // configured.
        NativeReportAbility.getInstance().flush();
        if (report != null) {
            AsyncExecutor.execute(() -> buildCrashEvent(throwable, thread, report), "apm_javaCrash_upload", true);
        }
    }

    /**
     * 组装崩溃事件并上报；fds / processLimits 仅在 OOM 时追加。
     */
    public void buildCrashEvent(Throwable throwable, Thread thread, EventDataReportInterface report) {
        Context context = config.getContext();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Throwable cause = throwable;
        while (cause != null && cause.getCause() != null) cause = cause.getCause();
        if (cause != null) cause.printStackTrace(pw);
        String stackTrace = sw.toString();
        boolean isOom = stackTrace.contains("OutOfMemoryError");
        EventType type = isOom ? EventType.OOM : EventType.CRASH_JAVA;

        EventPayload p = new EventPayload(type);
        p.putAll(DeviceInfo.create(config).toMap());
        p.put("error_process_thread", AsyncExecutor.describeThread(context, Thread.currentThread()));
        p.put("error_thread_stack_trace", stackTrace);
        // otherThread = 实际抛异常的线程名
        p.putWithContext(context, "otherThread", SystemInfo.forThread(thread.getName()));
        if (isOom) {
            p.putWithContext(context, "fds", SystemInfo.fdInfo());
            p.putWithContext(context, "processLimits", SystemInfo.processLimits());
        }
        report(context, p, config, report, true);
    }
}
