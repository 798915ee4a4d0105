/*
 * Measures how smoothly the app renders while any activity is started. The main-thread draw
 * listener drives onFrameDrawn, which under the shared lock accumulates frame gaps into
 * refresh-count buckets, hitch time and render segments, and turns long gaps into merged hang
 * ranges that are also sent as hang_detail events. Activity start and stop counts decide the
 * foreground state and its duration. init must run first: it sets config and starts a reporter
 * thread, and on every report window that thread snapshots and zeroes all counters via
 * snapshotAndReset and records one fluency_summary event.
 */
package app.jank;

import perf.DeviceInfo;
import perf.MonitorState;
import perf.SessionConstants;
import report.FrameStats;
import report.ReportGate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Display;
import android.view.ViewTreeObserver;

import event.EventType;

import com.common.apm.bean.EventPayload;
import com.common.apm.option.OptionConfig;

import util.AsyncExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;

/**
 * 前台 Activity 运行期间的流畅度监控：
 * <ul>
 *   <li>FPS / 刷新率 / 有效渲染聚合：使用 ViewTreeObserver#OnDrawListener，把已绘制帧聚合到固定窗口，避免逐帧创建事件。</li>
 *   <li>卡顿（hitch）：按动态刷新间隔累计 hitch_duration。</li>
 *   <li>Jank：累计掉帧次数与最大掉帧时长。</li>
 * </ul>
 * 每个上报窗口结束时上报一次 {@code fluency_summary}，并记录 foreground_duration_ms。
 */
public final class FluencyMonitor extends PerfMonitorBase implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance; the
     * second null check under the class lock keeps concurrent first callers to a single instance.
     */
    public static volatile FluencyMonitor sInstance;
    public static FluencyMonitor getInstance() {
        if (sInstance == null) {
            synchronized (FluencyMonitor.class) {
                if (sInstance == null) sInstance = new FluencyMonitor();
            }
        }
        return sInstance;
    }

    /**
     * Guards foreground state and the frame, hang and jank counters, which main-thread callbacks
     * write while the reporter thread reads and zeroes them in snapshotAndReset.
     */
    public final Object lock = new Object();
    public boolean started;
    public Activity foregroundActivity;
    // Activity.onStart/onStop 计数器，用于判断前后台
    public int startedActivityCount;
    /**
     * Hang intervals of the current window as [beginMs, endMs] uptime pairs; mergeHangRange keeps
     * them non-overlapping and snapshotAndReset clears them.
     */
    public final ArrayList<long[]> hangRanges = new ArrayList<>();

    public MonitorState reporter;
    public HandlerThread reporterThread;
    public Handler reporterHandler;
    public ViewTreeObserver drawObserver;
    /**
     * One listener instance is kept so that removeOnDrawListener finds the same object that was
     * added.
     */
    public final ViewTreeObserver.OnDrawListener drawListener = this::onFrameDrawn;

    /**
     * 前台会话信息：进入前台时记录起点，全部 Activity 停止时累计到 totalForegroundMs。
     */
    public boolean inForeground;
    public long foregroundStartMs;
    public long totalForegroundMs;
    public long frameCount;
    public long frameIntervalSumMs;
    public long lastFrameTimeMs;
    public long lastHangFrameMs;
    public int renderSegmentCount;
    /**
     * Length of the current run of frames whose gaps stayed within the idle threshold; zero after
     * a reset, one after the first frame.
     */
    public int consecutiveFrames;
    /**
     * Updated from the display on each resume; readers fall back to 60 when it is zero or
     * negative.
     */
    public float refreshRate = 60f;
    public long totalFrameDurationMs;
    public long hitchDurationMs;
    /**
     * Index i counts frames that spanned i + 1 refresh intervals, and the last slot also takes
     * every longer frame; frameDurationBuckets sums the milliseconds for the same slots.
     */
    public final long[] frameCountBuckets = new long[60];
    public final long[] frameDurationBuckets = new long[60];
    public int jankCount;
    public long maxJankDurationMs;

    public synchronized void init(OptionConfig config) {
        // A repeated call returns without creating another thread, lifecycle registration or
        // report loop.
        if (started) return;
        this.config = config;
        reporter = new MonitorState(config);
        reporterThread = new HandlerThread("APM-fluency-reporter");
        reporterThread.start();
        reporterHandler = new Handler(reporterThread.getLooper());
        ((Application) config.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(this);
        started = true;
        // The loop starts only after the handler exists, because scheduleFluencyReport does
        // nothing without it.
        scheduleFluencyReport();
    }

    public void scheduleFluencyReport() {
        Handler handler = reporterHandler;
        if (handler == null) return;
        // Each run reposts itself, so reports recur once per window while the reporter looper
        // runs; the delay is read on every post, so a changed window length applies from the next
        // cycle.
        handler.postDelayed(() -> {
            reportFluency();
            scheduleFluencyReport();
        }, config.getFluencyReportWindowMs());
    }

    @Override public void onActivityCreated(Activity a, Bundle s) {}
    @Override public void onActivityStarted(Activity a) {
        synchronized (lock) {
            // Only the step from zero to one started activity opens a foreground period; later
            // starts leave foregroundStartMs unchanged.
            if (++startedActivityCount == 1) {
                inForeground = true;
                foregroundStartMs = SystemClock.uptimeMillis();
            }
        }
    }
    @Override public void onActivityResumed(Activity a) {
        foregroundActivity = a;
        Display display = a.getWindowManager().getDefaultDisplay();
        // Read on every resume so bucket and hitch math use the current display's rate.
        refreshRate = display.getRefreshRate();
        if (config.isEnableFpsMonitor()) {
            drawObserver = a.getWindow().getDecorView().getViewTreeObserver();
            if (drawObserver.isAlive()) drawObserver.addOnDrawListener(drawListener);
        }
        if (config.isEnableHangMonitor()) {
            lastHangFrameMs = 0;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }
    @Override public void onActivityPaused(Activity a) {
        if (a == foregroundActivity) {
            // Only the tracked activity detaches the listeners; pausing any other activity leaves
            // frame tracking running.
            resetFrameState();
        }
    }
    @Override public void onActivityStopped(Activity a) {
        synchronized (lock) {
            // The count drops only while positive, so extra stops cannot make it negative;
            // reaching zero adds the elapsed span, clamped at zero, to totalForegroundMs.
            if (startedActivityCount > 0 && --startedActivityCount == 0) {
                long now = SystemClock.uptimeMillis();
                totalForegroundMs += Math.max(0, now - foregroundStartMs);
                inForeground = false;
            }
        }
        if (a == foregroundActivity) {
            resetFrameState();
        }
    }
    @Override public void onActivitySaveInstanceState(Activity act, Bundle bundle) { }
    @Override public void onActivityDestroyed(Activity a) {
        if (a == foregroundActivity) {
            resetFrameState();
            foregroundActivity = null;
        }
    }

    public void resetFrameState() {
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        // Removed from the decor view's observer now: one kept before the window was attached has been
        // merged into the window's and is dead.
        if (drawObserver != null && foregroundActivity != null) drawObserver = foregroundActivity.getWindow().getDecorView().getViewTreeObserver();
        if (drawObserver != null && drawObserver.isAlive()) drawObserver.removeOnDrawListener(drawListener);
        drawObserver = null;
        // Zeroing lastFrameTimeMs makes the next drawn frame start a new run instead of being
        // measured against a frame from before the pause.
        lastFrameTimeMs = 0;
        lastHangFrameMs = 0;
    }

    /** 已绘制帧回调（主线程），不创建逐帧 payload，仅累计聚合并做卡顿检测。 */
    public void onFrameDrawn() {
        long now = SystemClock.uptimeMillis();
        synchronized (lock) {
            // Ignored frames do not advance lastFrameTimeMs either.
            if (!inForeground || !config.isEnableFpsMonitor()) return;
            long elapsedMs = 0;
            frameCount++;
            // The first frame after a reset has no predecessor, so it only raises frameCount and
            // starts a run of one.
            if (lastFrameTimeMs == 0) {
                consecutiveFrames = 1;
            } else {
                elapsedMs = now - lastFrameTimeMs;
                // Gaps above the idle threshold end a render segment instead of counting as slow
                // frames; only segments of two or more frames add to renderSegmentCount.
                if (elapsedMs <= config.getFpsIdleGapMs()) {
                    frameIntervalSumMs += elapsedMs;
                    recordFrame(elapsedMs);
                    consecutiveFrames++;
                } else {
                    if (consecutiveFrames >= 2) renderSegmentCount++;
                    consecutiveFrames = 1;
                }
                // Hang detection does not depend on the idle check: with, for example, a 700 ms
                // idle gap and a 300 ms hang threshold at 60 Hz, a 500 ms gap is bucketed as a
                // 30-refresh frame and also becomes a hang.
                if (elapsedMs > config.getHangThresholdMs() && config.isEnableHangMonitor()) {
                    long[] range = mergeHangRange(lastFrameTimeMs, now);
                    // Only a gap that overlaps no earlier range in this window is reported;
                    // overlapping gaps just widen the stored range.
                    if (range != null) onHangDetected(range[0], range[1], "draw_gap");
                }
            }
            lastFrameTimeMs = now;
        }
    }

    /** 仅在开启卡顿监控时注册到 Choreographer 的帧回调。 */
    public final HangFrameCallback frameCallback = new HangFrameCallback(this);

    /** 把 [begin, end] 合并进已记录的卡顿区间；与已有区间重叠时返回 null。 */
    public long[] mergeHangRange(long begin, long end) {
        // Empty or reversed intervals are neither stored nor reported.
        if (end <= begin) return null;
        long mergedBegin = begin;
        long mergedEnd = end;
        boolean merged = false;
        Iterator<long[]> iterator = hangRanges.iterator();
        while (iterator.hasNext()) {
            long[] range = iterator.next();
            // The strict comparisons make touching intervals overlap, so [100, 300] and [300, 400]
            // merge.
            if (mergedEnd < range[0] || mergedBegin > range[1]) continue;
            mergedBegin = Math.min(mergedBegin, range[0]);
            // Example: with [100, 300] stored, adding [250, 400] removes it, stores [100, 400] and
            // returns null; adding [500, 600] next stores and returns [500, 600].
            mergedEnd = Math.max(mergedEnd, range[1]);
            iterator.remove();
            merged = true;
        }
        hangRanges.add(new long[]{mergedBegin, mergedEnd});
        return merged ? null : new long[]{begin, end};
    }

    public void postReport() {
        // Runs one extra report on the reporter thread without changing the periodic schedule.
        if (reporterHandler != null) reporterHandler.post(this::reportFluency);
    }

    public void reportFluency() {
        OptionConfig snapshot = config;
        if (snapshot == null || !snapshot.isPerformanceMonitorEnabled()
            || (!snapshot.isEnableFpsMonitor()
                && !snapshot.isEnableHangMonitor()
                && !snapshot.isEnableJankMonitor())) {
            return;
        }
        FrameStats stats;
        // Counters are zeroed before the gate checks, so a window that ReportGate rejects, or that
        // has no report interface, is dropped rather than carried into the next window.
        synchronized (lock) { stats = snapshotAndReset(SystemClock.uptimeMillis()); }
        if (!ReportGate.isReportable(stats, snapshot.isEnableFpsMonitor(), snapshot.isEnableHangMonitor(), snapshot.isEnableJankMonitor())) {
            return;
        }
        MonitorState r = reporter;
        if (r.reportInterface == null) return;
        if (r.config.isPerformanceMonitorEnabled() && ReportGate.isReportable(stats, r.config.isEnableFpsMonitor(),
            r.config.isEnableHangMonitor(), r.config.isEnableJankMonitor())) {
            EventPayload p = new EventPayload(EventType.JANK);
            p.putAll(DeviceInfo.create(r.config).toMap());
            p.put("performance_sub_type", "fluency_summary");
            p.put("performance_session_id", SessionConstants.sessionId);
            // A new random id per summary identifies this window.
            p.put("window_id", UUID.randomUUID().toString());
            p.put("scene_id", stats.sceneName);
            p.put("scene_name", stats.sceneName);
            p.put("foreground_duration_ms", stats.foregroundDurationMs);
            // Each metric group is added only when its monitor is enabled in the reporter's
            // config.
            if (r.config.isEnableFpsMonitor()) {
                p.put("rendered_frame_count", stats.renderedFrameCount);
                p.put("render_active_duration_ms", stats.renderActiveDurationMs);
                p.put("valid_render_segment_count", stats.validRenderSegmentCount);
                p.put("refresh_rate_hz", stats.refreshRateHz);
                p.put("fps_raw", stats.fpsRaw);
                p.put("fps_normalized", stats.fpsNormalized);
                p.put("total_refresh_duration_ms", stats.totalRefreshDurationMs);
                p.put("hitches_duration_ms", stats.hitchesDurationMs);
                JSONArray refreshCountBuckets = new JSONArray();
                if (stats.frameCountBuckets != null) {
                    for (long count : stats.frameCountBuckets) refreshCountBuckets.put(count);
                }
                p.put("refresh_count_buckets", refreshCountBuckets);
                JSONArray refreshDurationBuckets = new JSONArray();
                if (stats.frameDurationBuckets != null) {
                    for (long duration : stats.frameDurationBuckets) refreshDurationBuckets.put(duration);
                }
                p.put("refresh_duration_buckets_ms", refreshDurationBuckets);
            }
            if (r.config.isEnableHangMonitor()) {
                p.put("hang_count", stats.hangCount);
                p.put("hang_duration_ms", stats.hangDurationMs);
                p.put("max_hang_duration_ms", stats.maxHangDurationMs);
            }
            if (r.config.isEnableJankMonitor()) {
                p.put("jank_count", stats.jankCount);
                p.put("max_jank_duration_ms", stats.maxJankDurationMs);
            }
            r.record(p);
        }
    }

    public void recordFrame(long elapsedMs) {
        // Zero or negative gaps, such as two draws in the same millisecond, add nothing.
        if (elapsedMs <= 0) return;
        float refreshRateValue = refreshRate > 0f ? refreshRate : 60f;
        double frameInterval = 1000.0 / refreshRateValue;
        // Example at 60 Hz: the interval is 16.67 ms, so a 40 ms frame spans ceil(2.4) = 3
        // refreshes and goes to index 2.
        long refreshCount = Math.max(1L, (long) Math.ceil(elapsedMs / frameInterval));
        int index = (int) Math.min(frameCountBuckets.length - 1, refreshCount - 1);
        totalFrameDurationMs += elapsedMs;
        // Time beyond one rounded interval counts as hitch: the 40 ms frame at 60 Hz adds 40 - 17
        // = 23 ms, and an 8 ms frame at 120 Hz adds max(0, 8 - 8) = 0.
        hitchDurationMs += Math.max(0, elapsedMs - Math.round(frameInterval));
        frameCountBuckets[index]++;
        frameDurationBuckets[index] += elapsedMs;
    }

    public FrameStats snapshotAndReset(long now) {
        long foregroundDurationMs = totalForegroundMs;
        // The running foreground span counts up to now, and foregroundStartMs moves to now below
        // so the next window does not count it again.
        if (inForeground) foregroundDurationMs += Math.max(0, now - foregroundStartMs);
        // A run still open at snapshot time counts as a segment if it has two or more frames.
        int renderSegments = renderSegmentCount + (consecutiveFrames >= 2 ? 1 : 0);
        double refreshRateValue = refreshRate > 0f ? refreshRate : 60.0;
        // Raw FPS scales the rate by the share of frame time that was not hitch: 1000 ms of frames
        // with 200 ms of hitch at 60 Hz gives 800 * 60 / 1000 = 48, and with no frames it is 0;
        // normalized clamps it to [0, rate].
        double raw = totalFrameDurationMs > 0
            ? (totalFrameDurationMs - hitchDurationMs) * refreshRateValue / totalFrameDurationMs
            : 0.0;
        double normalized = Math.min(refreshRateValue, Math.max(0.0, raw));
        long hangDurationMs = 0;
        long maxHangDurationMs = 0;
        for (long[] range : hangRanges) {
            long duration = Math.max(0L, range[1] - range[0]);
            hangDurationMs += duration;
            maxHangDurationMs = Math.max(maxHangDurationMs, duration);
        }
        Activity activity = foregroundActivity;
        // The scene is the class name of the tracked activity, or empty when none is tracked.
        FrameStats stats = new FrameStats(activity == null ? "" : activity.getClass().getName(),
            foregroundDurationMs, frameCount, frameIntervalSumMs, renderSegments, refreshRate, raw, normalized,
            totalFrameDurationMs, hitchDurationMs, frameCountBuckets, frameDurationBuckets,
            hangRanges.size(), hangDurationMs, maxHangDurationMs, jankCount, maxJankDurationMs);
        totalForegroundMs = 0;
        if (inForeground) foregroundStartMs = now;
        frameCount = 0;
        frameIntervalSumMs = 0;
        totalFrameDurationMs = 0;
        hitchDurationMs = 0;
        Arrays.fill(frameCountBuckets, 0L);
        Arrays.fill(frameDurationBuckets, 0L);
        renderSegmentCount = 0;
        // Run and last-frame state are cleared so the first frame of the next window starts a new
        // run.
        consecutiveFrames = 0;
        lastFrameTimeMs = 0;
        lastHangFrameMs = 0;
        hangRanges.clear();
        jankCount = 0;
        maxJankDurationMs = 0;
        return stats;
    }

    public void onHangDetected(long beginMs, long endMs, String source) {
        if (reporter == null || config == null || !config.isPerformanceMonitorEnabled() || !config.isEnableHangMonitor()) return;
        long hangDurationMs = Math.max(0L, endMs - beginMs);
        // Only positive durations reach the asynchronous report.
        if (hangDurationMs <= 0) return;
        Activity a = foregroundActivity;
        // The activity name is read on the calling thread before the report is queued; the event
        // is always marked as foreground.
        String activityName = a == null ? "" : a.getClass().getName();
        AsyncExecutor.execute(() -> reportHangDetail(hangDurationMs, activityName, source, true), "apm_hang_report", false);
    }

    public void reportHangDetail(long hangDurationMs, String activityName, String source, boolean isForeground) {
        MonitorState r = reporter;
        // The reporter's own config is checked again, and nothing is sent without a report
        // interface.
        if (r.reportInterface == null || hangDurationMs <= 0 || !r.config.isPerformanceMonitorEnabled() || !r.config.isEnableHangMonitor()) return;
        EventPayload p = new EventPayload(EventType.JANK);
        p.putAll(DeviceInfo.create(r.config).toMap());
        p.put("performance_sub_type", "hang_detail");
        p.put("performance_session_id", SessionConstants.sessionId);
        p.put("hang_id", UUID.randomUUID().toString());
        p.put("scene_name", activityName);
        p.put("is_foreground", isForeground);
        p.put("hang_duration_ms", hangDurationMs);
        p.put("hang_threshold_ms", r.config.getHangThresholdMs());
        p.put("hang_detection_source", source);
        r.record(p);
    }

    /**
     * Jank 掉帧检测：记录一次掉帧批次。
     */
    public void recordJank(long cumulativeMs) {
        // Non-positive durations and disabled jank monitoring are filtered before taking the lock;
        // maxJankDurationMs keeps the largest value passed in this window.
        if (cumulativeMs <= 0 || config == null || !config.isPerformanceMonitorEnabled() || !config.isEnableJankMonitor()) return;
        synchronized (lock) {
            jankCount++;
            maxJankDurationMs = Math.max(maxJankDurationMs, cumulativeMs);
        }
    }
}
