/*
 * Detects long main-thread stalls and reports each one as a jank event with stack, heap and GC
 * detail. start creates a sampler HandlerThread and installs a LooperMessageMonitor as the main
 * Looper's message-logging printer. startSession opens a FrameWindow; while it is open, tasks on
 * the sampler thread record main-thread stacks and heap samples into it under lock. endSession
 * closes the window, drops it if it is shorter than the threshold or is not sampled, and otherwise
 * hands a JankRecord to reportJank on AsyncExecutor. reportJank summarises the stacks, fills an
 * EventPayload, attaches XML details, records the payload and passes its log file to the report
 * interface.
 */
package app.jank;

import perf.SampledStackBuilder;
import perf.SampledStack;
import perf.SessionConstants;
import perf.MonitorState;
import perf.StackFrame;
import perf.OffsetSampleFactory;
import perf.StackSummary;
import perf.StackSample;
import perf.DeviceInfo;
import perf.GcStats;
import perf.StackTraceUtil;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;

import event.EventType;
import com.common.apm.bean.HeapSample;
import com.common.apm.bean.EventPayload;
import com.common.apm.bean.JankRecord;
import com.common.apm.bean.TimedStackSample;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;
import perf.PerformanceMonitorMode;
import util.AsyncExecutor;
import util.Logger;
import util.ReportTracker;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config field comes from PerfMonitorBase and is set in start. Every method that reads it or
 * posts to the handler depends on start having run first.
 */
public final class JankMonitor extends PerfMonitorBase {

    /**
     * Assigned as the last step of start, so another thread that reads it sees a monitor whose
     * handler and looperLogger are already set.
     */
    public static volatile JankMonitor INSTANCE;

    /**
     * Guards session and the sample lists of the open window. Those are touched by the thread
     * calling startSession and endSession and by tasks on the sampler thread.
     */
    public final Object lock = new Object();
    /**
     * Created by start. reportJank reads its config, context and report interface instead of
     * this.config.
     */
    public MonitorState monitorState;
    public LooperMessageMonitor looperLogger;
    public HandlerThread samplerThread;
    /**
     * Stays null until start runs, so sessions opened earlier collect no samples. endSession
     * clears every pending task on it.
     */
    public Handler handler;
    /**
     * The currently open window, or null. startSession fills it only when it is null, and
     * endSession takes it and sets it back to null.
     */
    public FrameWindow session;
    /**
     * Read and written only inside the synchronized start, so a second start call does nothing.
     */
    public boolean started;

    /**
     * Opens a jank window unless one is already open. A second call before endSession keeps the
     * first window and its start time. Nothing is posted while handler is null, which is the case
     * until start has run.
     */
    public final void startSession() {
        // When jank monitoring is limited to the foreground, no window is opened while the app is
        // in the background.
        if (this.config.isJankForegroundOnly() && !AppState.get().foreground) {
            return;
        }
        AppState appState = AppState.get();
        // The start time is taken before the lock, so offsets count from the moment of the call,
        // not from when the lock is acquired.
        final FrameWindow current = new FrameWindow(SystemClock.uptimeMillis(), appState.foreground);
        // The check and the assignment happen under one lock, so two concurrent callers cannot
        // both open a window.
        synchronized (this.lock) {
            if (this.session != null) {
                return;
            }
            this.session = current;
        }
        Handler handler = this.handler;
        if (handler != null) {
            // Posting the offset-0 marker to the sampler thread queues it ahead of every stack
            // sample for this window.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    markSessionStart(current);
                }
            });
        }
        Handler delayedHandler = this.handler;
        if (delayedHandler != null) {
            // Only the first stack sample waits for the start delay; sampleStack then reschedules
            // itself at the sample interval. For example, a 100 ms delay with a 50 ms interval
            // samples at offsets near 100, 150, 200 ms.
            delayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sampleStack(current);
                }
            }, this.config.getJankStackStartDelayMs());
        }
    }

    /*
    在采样线程上记录偏移为 0 的起始样本。
    */
    public final void markSessionStart(FrameWindow frameWindow) {
        synchronized (lock) {
            // The identity check drops a marker for a window that has been replaced. A nonzero
            // endMs means the window has already ended.
            if (session == frameWindow && frameWindow.endMs == 0) {
                frameWindow.gcSamples.add(OffsetSampleFactory.create(0));
            }
        }
    }

    /*
    UI 线程周期采样
     */
    public final void sampleStack(FrameWindow frameWindow) {
        synchronized (lock) {
            // This return is the only way the self-rescheduling chain ends, other than endSession
            // clearing the handler.
            if (session != frameWindow || frameWindow.endMs != 0) {
                return;
            }
            // Once the cap is reached, no new samples are stored, but the method still reposts
            // itself until the window ends.
            if (frameWindow.stackSamples.size() < config.getJankMaxSampleCount()) {
                long offsetMs = SystemClock.uptimeMillis() - frameWindow.startMs;
                // The main thread's stack is read from the sampler thread while the lock is held,
                // so endSession cannot append the end sample in between.
                StackTraceElement[] frames = Looper.getMainLooper().getThread().getStackTrace();
                frameWindow.stackSamples.add(new TimedStackSample(offsetMs, frames));
                // Each stack sample gets a heap sample at the same offset, which keeps the two
                // timelines aligned.
                frameWindow.gcSamples.add(OffsetSampleFactory.create(offsetMs));
            }
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sampleStack(frameWindow);
                }
            }, config.getJankStackSampleIntervalMs());
        }
    }

    /*
     hitch 结束
     */
    public final void endSession() {
        FrameWindow frameWindow;
        // Taking the window and clearing the field in one locked step means only one endSession
        // call gets a given window.
        synchronized (lock) {
            frameWindow = session;
            session = null;
        }
        // closed is set further down, only for windows that are actually reported.
        if (frameWindow == null || frameWindow.closed) {
            return;
        }
        // From here endMs holds the end uptime. Its being nonzero also stops
        // markSessionStart and sampleStack for this window.
        frameWindow.endMs = SystemClock.uptimeMillis();
        synchronized (lock) {
            // The end sample's offset equals the window length, for example 350 for a window from
            // 1000 to 1350.
            frameWindow.gcSamples.add(OffsetSampleFactory.create(frameWindow.endMs - frameWindow.startMs));
        }

        Handler handler = this.handler;
        if (handler != null) {
            // A null token removes every pending callback and message on the sampler handler,
            // which stops the marker and the sample chain.
            handler.removeCallbacksAndMessages(null);
        }

        // Example: start 1000 and end 1350 give 350 ms. With a 300 ms threshold the window goes on
        // to sampling; with a 400 ms threshold it is dropped here and FluencyMonitor never sees
        // it.
        long jankDuration = frameWindow.endMs - frameWindow.startMs;
        if (jankDuration < config.getJankThresholdMs()) {
            return;
        }
        // Every jank over the threshold is counted here, including those that the sampling check
        // below discards.
        FluencyMonitor.getInstance().recordJank(jankDuration);
        int jankSampling = config.getJankSampling();
        // COEXIST mode uses its own sampling rate in place of the normal one.
        if (config.getPerformanceMonitorMode() == PerformanceMonitorMode.COEXIST) {
            jankSampling = config.getCoexistJankSampling();
        }
        if (!shouldSample(jankSampling)) {
            return;
        }

        frameWindow.closed = true;
        AppState appState = AppState.get();
        String sceneName = appState.sceneName;
        // Foreground usage is measured on the elapsedRealtime clock, unlike the window's uptime
        // timestamps. It is clamped to 0 if foregroundStartMs is later than now.
        long usage = Math.max(0, SystemClock.elapsedRealtime() - appState.foregroundStartMs);
        String monitorThread = Looper.getMainLooper().getThread().getName();

        final JankRecord jankRecord = new JankRecord(
                frameWindow.startMs,
                frameWindow.endMs,
                usage,
                sceneName,
                monitorThread,
                frameWindow.stackSamples,
                frameWindow.gcSamples,
                frameWindow.foreground
        );
        // Building and sending the report runs on AsyncExecutor under the name apm_jank_report,
        // not on the thread that ended the session.
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                reportJank(jankRecord);
            }
        }, "apm_jank_report", false);
    }

    /*
    卡顿详情上报
     */
    public final void reportJank(JankRecord jankRecord) {
        MonitorState monitorState = this.monitorState;
        if (jankRecord == null) {
            return;
        }

        // Reporting stops when there is no report interface, or when performance or jank
        // monitoring is turned off in monitorState's config.
        if (monitorState.reportInterface == null
                || !monitorState.config.isPerformanceMonitorEnabled()
                || !monitorState.config.isEnableJankMonitor()) {
            return;
        }

        StackSummary stackSummary;
        // With no samples, the summary has zero durations, a non-system flag and an empty key
        // stack.
        if (jankRecord.samples.isEmpty()) {
            stackSummary = new StackSummary(0L, 0L, false, Collections.emptyList());
        } else {
            long totalMs = jankRecord.durationMs();
            List<StackTraceElement> currentStack = Collections.emptyList();
            List<StackTraceElement> keyStack = Collections.emptyList();
            HashMap<String, Long> leafDurations = new HashMap<>();
            List<TimedStackSample> samples = jankRecord.samples;
            long leafMaxMs = 0L;
            long keyStackMs = 0L;
            long runMs = 0L;
            int index = 0;
            // Each sample covers the time from its own clamped offset to the next sample's offset,
            // and the last one runs to totalMs. Example: totalMs 400 with offsets 100, 150, 250
            // gives slices of 50, 100 and 150.
            while (index < samples.size()) {
                TimedStackSample sample = samples.get(index);
                long startMs = Math.max(0L, Math.min(totalMs, sample.offsetMs));
                index++;
                long sliceMs = Math.max(0L,
                        (index < samples.size() ? Math.max(startMs, Math.min(totalMs, samples.get(index).offsetMs)) : totalMs) - startMs);
                List<StackTraceElement> frames = sample.frames;
                // 连续相同的栈累加时长，取最长的一段作为关键栈
                boolean sameStack = currentStack != null && frames != null && currentStack.size() == frames.size();
                for (int frameIndex = 0; sameStack && frameIndex < currentStack.size(); frameIndex++) {
                    if (!StackTraceUtil.frameKey(currentStack.get(frameIndex))
                            .equals(StackTraceUtil.frameKey(frames.get(frameIndex)))) {
                        sameStack = false;
                    }
                }
                if (sameStack) {
                    // Continuing the example: if the samples at 150 and 250 share a stack, the run
                    // grows to 100 + 150 = 250 ms and becomes the key stack.
                    runMs += sliceMs;
                } else {
                    currentStack = new ArrayList<>(frames);
                    runMs = sliceMs;
                }
                // The strict comparison keeps the earliest run when two runs have the same length.
                if (runMs > keyStackMs) {
                    keyStack = new ArrayList<>(currentStack);
                    keyStackMs = runMs;
                }
                StackTraceElement leaf;
                if (frames != null && !frames.isEmpty()) {
                    // Index 0 is the innermost frame, because that is the order getStackTrace
                    // returns frames in.
                    leaf = frames.get(0);
                } else {
                    leaf = null;
                }
                if (leaf != null) {
                    String key = StackTraceUtil.frameKey(leaf);
                    if (leafDurations.containsKey(key)) {
                        // Leaf totals add up every sample with the same innermost frame, even when
                        // those samples are not consecutive. sliceMs is reused to hold that
                        // running total.
                        sliceMs = leafDurations.get(key) + sliceMs;
                    }
                    leafDurations.put(key, sliceMs);
                    leafMaxMs = Math.max(leafMaxMs, sliceMs);
                }
            }
            StackTraceElement topFrame;
            if (keyStack != null && !keyStack.isEmpty()) {
                topFrame = keyStack.get(0);
            } else {
                topFrame = null;
            }
            // 关键栈顶部位于系统或运行时库中
            boolean systemStack;
            if (topFrame != null && topFrame.getClassName() != null) {
                String className = topFrame.getClassName();
                systemStack = className.startsWith("android.") || className.startsWith("androidx.")
                        || className.startsWith("com.android.") || className.startsWith("java.")
                        || className.startsWith("javax.") || className.startsWith("dalvik.")
                        || className.startsWith("libcore.") || className.startsWith("sun.")
                        || className.startsWith("kotlin.") || className.startsWith("kotlinx.");
            } else {
                systemStack = false;
            }
            stackSummary = new StackSummary(keyStackMs, leafMaxMs, systemStack, keyStack);
        }
        // GcStats is built from the same gcSamples list again at the gcDetail attachment below.
        GcStats gcStats = GcStats.from(jankRecord.gcSamples);
        SampledStack sampledStack = SampledStackBuilder.build(jankRecord);
        EventPayload payload = new EventPayload(EventType.JANK);
        payload.putAll(DeviceInfo.create(monitorState.config).toMap());
        payload.put("performance_sub_type", "jank_detail");
        payload.put("performance_session_id", SessionConstants.sessionId);
        payload.put("jank_schema_version", 2);
        payload.put("capture_duration_ms", jankRecord.durationMs());
        payload.put("scene_name", jankRecord.sceneName);
        payload.put("is_foreground", jankRecord.foreground);
        payload.put("sample_count", jankRecord.samples.size());
        payload.put("usage_duration_ms", jankRecord.usageDurationMs);
        payload.put("key_stack_duration_ms", stackSummary.keyStackDurationMs);
        payload.put("leaf_node_max_duration_ms", stackSummary.leafNodeMaxDurationMs);
        payload.put("monitor_thread", jankRecord.monitorThread);
        payload.put("is_system_stack", stackSummary.systemStack);
        payload.put("jank_duration_ms", jankRecord.durationMs());
        // A jank is marked long_lag when its duration is at least the long-lag threshold, for
        // example 800 ms against a 700 ms threshold.
        payload.put("long_lag", jankRecord.durationMs() >= monitorState.config.getLongLagThresholdMs());
        payload.put("jank_sample_count", jankRecord.samples.size());
        payload.put("stack_encoding", "xml-cdata");
        List<StackTraceElement> errorStack = stackSummary.frames;
        // The key stack stays empty when every slice is zero, such as when all offsets are at or
        // past the capture end. In that case the first sample's frames are reported instead.
        if (errorStack.isEmpty() && !jankRecord.samples.isEmpty()) {
            errorStack = jankRecord.samples.get(0).frames;
        }
        StringBuilder errorStackBuilder = new StringBuilder();
        for (StackTraceElement frame : errorStack) {
            // Each frame is written in the Java stack trace form, with a tab, "at " and the frame
            // text on its own line.
            errorStackBuilder.append("\tat ").append(frame).append('\n');
        }
        payload.put("error_thread_stack_trace", errorStackBuilder.toString());
        payload.put("gc_sample_count", jankRecord.gcSamples.size());
        payload.put("gc_count_delta", gcStats.gcCountDelta);
        payload.put("gc_time_delta_ms", gcStats.gcTimeDeltaMs);
        payload.put("blocking_gc_count_delta", gcStats.blockingGcCountDelta);
        payload.put("blocking_gc_time_delta_ms", gcStats.blockingGcTimeDeltaMs);
        payload.put("heap_allocated_before_kb", gcStats.heapAllocatedBeforeKb);
        payload.put("heap_allocated_after_kb", gcStats.heapAllocatedAfterKb);
        payload.put("heap_max_memory_kb", gcStats.heapMaxMemoryKb);
        payload.put("gc_related", gcStats.gcCountDelta > 0);
        payload.put("blocking_gc_related", gcStats.blockingGcCountDelta > 0);
        payload.put("gc_runtime_stats_available", gcStats.runtimeStatsAvailable);
        payload.put("jank_stack_schema_version", 1);
        payload.put("jank_stack_order", "root_to_leaf");
        payload.put("sampled_duration_ms", sampledStack.sampledDurationMs);
        payload.put("sample_coverage", sampledStack.sampleCoverage);
        // One dictionary entry per frame in sampledStack. Samples below refer to these entries by
        // frame_id instead of repeating the frames.
        JSONArray stackFrameDict = new JSONArray();
        for (StackFrame frame : sampledStack.frames.values()) {
            JSONObject frameJson = new JSONObject();
            try {
                frameJson.put("frame_id", frame.frameId);
                frameJson.put("method_key", frame.methodKey);
                frameJson.put("is_native", frame.element.isNativeMethod());
            } catch (JSONException e) {
                // A JSON failure is thrown as an unchecked exception, which ends this report task.
                throw new IllegalStateException("Unable to encode jank stack frame", e);
            }
            stackFrameDict.put(frameJson);
        }
        payload.put("jank_stack_frame_dict", stackFrameDict);
        JSONArray stackFrameRefs = new JSONArray();
        for (StackSample sample : sampledStack.samples) {
            JSONObject sampleJson = new JSONObject();
            try {
                sampleJson.put("sample_index", sample.sampleIndex);
                sampleJson.put("start_offset_ms", sample.startOffsetMs);
                sampleJson.put("end_offset_ms", sample.endOffsetMs);
                sampleJson.put("duration_ms", sample.durationMs);
                sampleJson.put("stack_hash", sample.stackHash);
                JSONArray frameIds = new JSONArray();
                for (Integer frameId : sample.frameIds) {
                    frameIds.put(frameId);
                }
                sampleJson.put("frame_ids", frameIds);
            } catch (JSONException e) {
                throw new IllegalStateException("Unable to encode jank stack sample", e);
            }
            stackFrameRefs.put(sampleJson);
        }
        payload.put("jank_stack_samples", stackFrameRefs);

        Context context = monitorState.context;
        // The XML per-sample offsets and durations use the same clamping and slice rule as the
        // summary loop above.
        StringBuilder jankStackXml = new StringBuilder(1024);
        List<TimedStackSample> stackSamples = jankRecord.samples;
        long captureMs = jankRecord.durationMs();
        for (int index = 0; index < stackSamples.size(); index++) {
            TimedStackSample sample = stackSamples.get(index);
            long startOffsetMs = Math.max(0L, Math.min(captureMs, sample.offsetMs));
            int next = index + 1;
            long endOffsetMs;
            if (next < stackSamples.size()) {
                endOffsetMs = Math.max(startOffsetMs, Math.min(captureMs, stackSamples.get(next).offsetMs));
            } else {
                endOffsetMs = captureMs;
            }
            long sampleDurationMs = Math.max(0L, endOffsetMs - startOffsetMs);
            jankStackXml.append("<sample index=\"");
            jankStackXml.append(index);
            jankStackXml.append("\" startOffsetMs=\"");
            jankStackXml.append(startOffsetMs);
            jankStackXml.append("\" endOffsetMs=\"");
            jankStackXml.append(endOffsetMs);
            jankStackXml.append("\" durationMs=\"");
            jankStackXml.append(sampleDurationMs);
            jankStackXml.append("\" frameCount=\"");
            jankStackXml.append(sample.frames.size());
            jankStackXml.append("\"><![CDATA[\n");
            StringBuilder sampleStackBuilder = new StringBuilder();
            for (StackTraceElement frame : sample.frames) {
                sampleStackBuilder.append("\tat ");
                sampleStackBuilder.append(frame);
                sampleStackBuilder.append('\n');
            }
            // 拆分 CDATA 结束标记，避免提前闭合
            jankStackXml.append(sampleStackBuilder.toString().replace("]]>", "]]]]><![CDATA[>"));
            jankStackXml.append("]]></sample>\n");
        }
        payload.attach(context, "jankStack", jankStackXml.toString());

        Context gcContext = monitorState.context;
        List<HeapSample> gcSamples = jankRecord.gcSamples;
        GcStats gcSummary = GcStats.from(gcSamples);
        StringBuilder gcXml = new StringBuilder(1024);
        // A single summary element comes first, followed by one element per heap sample in list
        // order.
        gcXml.append("<summary schemaVersion=\"1\" gcCountDelta=\"");
        gcXml.append(gcSummary.gcCountDelta);
        gcXml.append("\" gcTimeDeltaMs=\"");
        gcXml.append(gcSummary.gcTimeDeltaMs);
        gcXml.append("\" blockingGcCountDelta=\"");
        gcXml.append(gcSummary.blockingGcCountDelta);
        gcXml.append("\" blockingGcTimeDeltaMs=\"");
        gcXml.append(gcSummary.blockingGcTimeDeltaMs);
        gcXml.append("\" heapAllocatedBeforeKb=\"");
        gcXml.append(gcSummary.heapAllocatedBeforeKb);
        gcXml.append("\" heapAllocatedAfterKb=\"");
        gcXml.append(gcSummary.heapAllocatedAfterKb);
        gcXml.append("\" heapMaxMemoryKb=\"");
        gcXml.append(gcSummary.heapMaxMemoryKb);
        gcXml.append("\" runtimeStatsAvailable=\"");
        gcXml.append(gcSummary.runtimeStatsAvailable);
        gcXml.append("\" gcRelated=\"");
        gcXml.append(gcSummary.gcCountDelta > 0L);
        gcXml.append("\" blockingGcRelated=\"");
        gcXml.append(gcSummary.blockingGcCountDelta > 0L);
        gcXml.append("\"/>\n");
        for (int index = 0; index < gcSamples.size(); index++) {
            HeapSample heapSample = gcSamples.get(index);
            HeapSample previous;
            if (index == 0) {
                previous = null;
            } else {
                previous = gcSamples.get(index - 1);
            }
            gcXml.append("<sample index=\"");
            gcXml.append(index);
            gcXml.append("\" offsetMs=\"");
            gcXml.append(heapSample.offsetMs);
            gcXml.append("\" heapAllocatedKb=\"");
            gcXml.append(heapSample.heapAllocatedKb);
            gcXml.append("\" heapMaxMemoryKb=\"");
            gcXml.append(heapSample.heapMaxMemoryKb);
            gcXml.append("\" gcCount=\"");
            gcXml.append(heapSample.gcCount);
            gcXml.append("\" gcTimeMs=\"");
            gcXml.append(heapSample.gcTimeMs);
            gcXml.append("\" blockingGcCount=\"");
            gcXml.append(heapSample.blockingGcCount);
            gcXml.append("\" blockingGcTimeMs=\"");
            gcXml.append(heapSample.blockingGcTimeMs);
            gcXml.append("\" gcCountDelta=\"");
            // The per-sample delta compares each sample with the one before it. The first sample,
            // a negative count or a count that went down gives 0. For example, 5 then 7 gives 2,
            // while 7 then 3 gives 0.
            long previousGcCount;
            if (previous == null) {
                previousGcCount = -1L;
            } else {
                previousGcCount = previous.gcCount;
            }
            long gcCount = heapSample.gcCount;
            gcXml.append(previousGcCount >= 0L && gcCount >= 0L && gcCount >= previousGcCount ? gcCount - previousGcCount : 0L);
            gcXml.append("\" blockingGcCountDelta=\"");
            long previousBlockingGcCount;
            if (previous == null) {
                previousBlockingGcCount = -1L;
            } else {
                previousBlockingGcCount = previous.blockingGcCount;
            }
            long blockingGcCount = heapSample.blockingGcCount;
            gcXml.append(previousBlockingGcCount >= 0L && blockingGcCount >= 0L && blockingGcCount >= previousBlockingGcCount
                    ? blockingGcCount - previousBlockingGcCount : 0L);
            gcXml.append("\"/>\n");
        }
        payload.attach(gcContext, "gcDetail", gcXml.toString());
        payload.attach(monitorState.context, "pageEvent",
                AppState.get().pageEventInfo.toString());
        // The attachment file is closed after the three attachments are written and before the
        // payload is recorded and its log is handed over. A close failure is printed and ignored.
        RandomAccessFile attachmentFile = payload.attachmentFile;
        if (attachmentFile != null) {
            try {
                attachmentFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        monitorState.record(payload);
        // The log is only handed over when the payload has a log file with a non-empty path.
        String path = payload.logFile == null ? null : payload.logFile.getPath();
        if (!TextUtils.isEmpty(path)) {
            EventDataReportInterface reportInterface = monitorState.reportInterface;
            if (reportInterface != null) {
                try {
                    // The path is marked as reported only when the callback returns true. Any
                    // Throwable from the callback is logged and does not stop this task.
                    if (reportInterface.eventLogReport(path, payload.logFile.getName())) {
                        ReportTracker.markReported(path);
                    }
                } catch (Throwable t) {
                    Logger.log("PerformanceReporter",
                            "performance attachment callback failed: " + t.getMessage(), 1);
                }
            }
        }
    }

    @Override
    public final synchronized void start(OptionConfig config) {
        if (started) {
            return;
        }
        // DISABLED returns before started is set, so a later call with another mode can still
        // start the monitor.
        if (config.getPerformanceMonitorMode() == PerformanceMonitorMode.DISABLED) {
            return;
        }
        this.config = config;
        this.monitorState = new MonitorState(config);
        this.samplerThread = new HandlerThread("APM-jank-sampler");
        this.samplerThread.start();
        this.handler = new Handler(samplerThread.getLooper());

        Looper mainLooper = Looper.getMainLooper();
        Printer originalPrinter = null;
        try {
            // Reads the main Looper's private mLogging field by reflection to find any printer
            // already installed. Any failure leaves originalPrinter null.
            Field field = Looper.class.getDeclaredField("mLogging");
            field.setAccessible(true);
            Object printer = field.get(mainLooper);
            if (printer instanceof Printer) {
                originalPrinter = (Printer) printer;
            }
        } catch (Throwable ignored) {
            originalPrinter = null;
        }
        Printer chainedPrinter = originalPrinter;
        // A configured delegate takes the place of the existing printer as the one handed to
        // LooperMessageMonitor.
        if (config.getMainLooperPrinterDelegate() != null) {
            chainedPrinter = config.getMainLooperPrinterDelegate();
        }
        looperLogger = new LooperMessageMonitor(this, chainedPrinter);
        // Both flags get the same value: whether an existing main-looper printer was found.
        config.setMainLooperPrinterRuntimeState(originalPrinter != null, originalPrinter != null);
        // From here the main Looper sends its message logging to looperLogger instead of the
        // previous printer.
        mainLooper.setMessageLogging(looperLogger);
        started = true;
        INSTANCE = this;
    }
}
