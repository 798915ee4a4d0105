/*
 * Starts performance monitoring from an OptionConfig that the caller fills, then publishes it in
 * the volatile config field that every static report method reads. Error and activity reports each
 * build an event and pass it through send, which merges the app's common params before handing it
 * to the configured report interface. init must run first: until it sets config, reportActiveEvent
 * and reportError return without doing anything. Java crash capture chains the crash monitor in
 * front of the previous default uncaught-exception handler.
 */
package com.common.apm;

import android.app.Application;
import android.content.Context;

import com.common.apm.bean.EventBean;
import com.common.apm.bean.EventPayload;
import com.common.apm.interfaces.EventDataExtInterface;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.function.Consumer;

import app.jank.AppState;
import app.jank.FluencyMonitor;
import app.jank.JankMonitor;
import app.jank.JavaCrashMonitor;
import event.EventType;
import perf.DeviceInfo;

/** The app's APM: the app fills the options, then the jank, fluency and Java crash monitors start with them. */
public class Apm {
    /**
     * Volatile so reporting threads see the option that init published. It stays null until init
     * finishes, and while it is null all reports are dropped.
     */
    public static volatile OptionConfig config;

    public static void init(Context context, Consumer<OptionConfig> callback) {
        OptionConfig option = new OptionConfig().setContext(context);
        // The callback fills the option before it is assigned to config, so no reporting thread
        // ever sees a half-filled option.
        callback.accept(option);
        config = option;
        // Casts the option's context, possibly replaced by the callback, to Application; any other
        // context type throws ClassCastException here.
        AppState.start((Application) option.getContext());
        // Reuses an existing JankMonitor.INSTANCE when one is set, so a repeated init does not
        // build a second monitor.
        JankMonitor jankMonitor = JankMonitor.INSTANCE != null ? JankMonitor.INSTANCE : new JankMonitor();
        jankMonitor.start(option);
        FluencyMonitor.getInstance().init(option);
        JavaCrashMonitor crashMonitor = JavaCrashMonitor.getInstance();
        crashMonitor.start(option);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The comparison with the current handler keeps a repeated init from saving the crash
        // monitor as its own previous handler.
        if (option.isEnableJavaCrash() && previous != crashMonitor) {
            crashMonitor.defaultHandler = previous;
            Thread.setDefaultUncaughtExceptionHandler(crashMonitor);
        }
    }

    /** Adds the app's common params to the event and hands it to the report interface. */
    public static void send(EventBean event, OptionConfig option, EventDataReportInterface report, boolean crash) {
        EventDataExtInterface ext = option.getDataExtInterface();
        if (ext != null) {
            // Common params go in after the event's own fields, so an equal key replaces the
            // event's value.
            event.getUploadFields().putAll(ext.getEventDataExt());
        }
        report.eventDataReport(event, crash);
    }

    public static void reportActiveEvent(String eventName, Map<String, Object> params) {
        OptionConfig option = config;
        if (option == null || option.getDataReportInterface() == null) {
            return;
        }
        // Unlike reportError, this path is not sampled, adds no device fields and is always sent
        // with crash false.
        EventBean event = new EventBean(eventName, EventType.ERROR.crashType);
        if (params != null) {
            event.getUploadFields().putAll(params);
        }
        send(event, option, option.getDataReportInterface(), false);
    }

    /** A caught Java exception, sampled at the error sampling rate. */
    public static void reportJavaException(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // String.valueOf turns a null message into the text "null".
        reportError(EventType.ERROR, EventType.ERROR.crashType, throwable.getClass().getName(), String.valueOf(throwable.getMessage()), trace.toString(), false);
    }

    /** An error the game reports (script or engine), sampled at the error sampling rate. */
    public static void reportU3dException(int errorType, String name, String msg, String stack, boolean isCrash) {
        reportError(EventType.U3D, errorType, name, msg, stack, isCrash);
    }

    private static void reportError(EventType type, int errorType, String name, String msg, String stack, boolean crash) {
        OptionConfig option = config;
        if (option == null || option.getDataReportInterface() == null
                || !JavaCrashMonitor.getInstance().isSampled(option.getErrorSampling())) {
            return;
        }
        EventPayload payload = new EventPayload(type);
        // Device fields are added first, so the error fields put after them win on any equal key.
        payload.putAll(DeviceInfo.create(option).toMap());
        payload.put("error_type", errorType);
        payload.put("error_name", name);
        payload.put("error_msg", msg);
        payload.put("error_thread_stack_trace", stack);
        send(payload, option, option.getDataReportInterface(), crash);
    }
}
