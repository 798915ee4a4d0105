/*
 * Holds the settings that the monitoring setup reads: switches for crash, ANR, jank, FPS and hang
 * monitoring, sampling rates, log size limits, jank timing thresholds, report callbacks and a
 * main-looper Printer. The constructor fills in defaults, and setters overwrite them. Most setters
 * return this so calls can be chained, but a few return void, and several clamp their input to a
 * minimum or to a range. Two volatile flags record the main looper printer's runtime state; one
 * method writes both, and separate getters read them.
 */
package com.common.apm.option;

import android.content.Context;
import android.text.TextUtils;
import android.util.Printer;

import androidx.annotation.Keep;

import com.common.apm.interfaces.EventDataExtInterface;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.interfaces.ILogger;

import perf.PerformanceMonitorMode;

import options.AnrOption;
import options.BigImageOption;
import options.ErrorOption;
import options.GlobalOption;
import options.JankOption;
import options.JavaCrashOption;
import options.NativeCrashOption;

import java.util.UUID;

@Keep
public class OptionConfig {
    /**
     * Null until setContext runs, and then it holds the application context rather than the
     * context that was passed in.
     */
    private Context mContext;
    /**
     * Never null or empty: the constructor seeds a random UUID, and setDeviceId substitutes a
     * fresh UUID for empty input.
     */
    private String mDeviceId;
    private EventDataReportInterface mDataReportInterface;
    private EventDataExtInterface mDataExtInterface;
    private ILogger logger;
    private boolean debugMode;
    private boolean isEnableJavaCrash;
    private boolean isEnableNativeCrash;
    private boolean isEnableAnr;
    private boolean isEnableSignalChaining;
    private boolean isEnableSignalWatcher;
    private boolean isBigImageReport;
    /**
     * No unit is stated here, and neither setter for these two limits checks the range.
     */
    private int logcatMaxSize;
    private int eventLogMaxSize;
    /**
     * These four sampling values default to 100 and are stored exactly as given by setSampling and
     * the single-field setters, unlike jankSampling and coexistJankSampling, which are clamped to
     * 0..100.
     */
    private int javaCrashSampling;
    private int nativeCrashSampling;
    private int anrSampling;
    private int errorSampling;
    private boolean enableJankMonitor;
    private boolean enableFpsMonitor;
    private boolean enableHangMonitor;
    private long jankThresholdMs;
    private long jankStackStartDelayMs;
    private long jankStackSampleIntervalMs;
    private int jankMaxSampleCount;
    private int jankSampling;
    private int coexistJankSampling;
    private long longLagThresholdMs;
    private long longLagMinReportDurationMs;
    private long hangThresholdMs;
    private long fluencyReportWindowMs;
    private long fpsIdleGapMs;
    private boolean jankForegroundOnly;
    /**
     * Never null after construction, because the setter maps null to EXCLUSIVE.
     */
    private PerformanceMonitorMode performanceMonitorMode;
    private Printer mainLooperPrinterDelegate;
    /**
     * These two flags are volatile, so a value written on one thread is visible to readers on
     * another. They are assigned one after the other, so a reader can see the new observed value
     * alongside the old conflict value.
     */
    private volatile boolean mainLooperPrinterObserved;
    private volatile boolean mainLooperPrinterConflict;

    public OptionConfig() {
        mDeviceId = UUID.randomUUID().toString();
        debugMode = false;

        isEnableJavaCrash = true;
        isEnableNativeCrash = true;
        isEnableAnr = true;
        isEnableSignalChaining = true;
        isEnableSignalWatcher = true;
        isBigImageReport = false;

        // 20 * 1024 = 20480.
        logcatMaxSize = 20 * 1024;
        eventLogMaxSize = 1000;
        javaCrashSampling = 100;
        nativeCrashSampling = 100;
        anrSampling = 100;
        errorSampling = 100;
        enableJankMonitor = true;
        enableFpsMonitor = true;
        enableHangMonitor = true;
        // Each timing default already meets its setter's lower bound, for example hangThresholdMs
        // 200 against a minimum of 100, and fluencyReportWindowMs 60000 against a minimum of
        // 10000.
        jankThresholdMs = 200L;
        jankStackStartDelayMs = 52L;
        jankStackSampleIntervalMs = 52L;
        jankMaxSampleCount = 200;
        jankSampling = 10;
        coexistJankSampling = 1;
        longLagThresholdMs = 3000L;
        longLagMinReportDurationMs = 5000L;
        hangThresholdMs = 200L;
        fluencyReportWindowMs = 60000L;
        fpsIdleGapMs = 500L;
        jankForegroundOnly = true;
        performanceMonitorMode = PerformanceMonitorMode.EXCLUSIVE;
    }

    public String getSDKVersion() {
        return "1.2.9";
    }

    @Deprecated
    public OptionConfig setPerformanceMonitorMode(PerformanceMonitorMode mode) {
        // Mapping null to EXCLUSIVE keeps the field non-null, so isPerformanceMonitorEnabled never
        // compares against null.
        performanceMonitorMode = mode == null ? PerformanceMonitorMode.EXCLUSIVE : mode;
        return this;
    }

    @Deprecated
    public OptionConfig setContext(Context context) {
        // The context must be non-null, or this line throws NullPointerException. Storing the
        // application context keeps a config that outlives an Activity from holding that Activity.
        mContext = context.getApplicationContext();
        return this;
    }

    @Deprecated
    public OptionConfig setLogger(ILogger logger) {
        this.logger = logger;
        return this;
    }

    @Deprecated
    public OptionConfig setDeviceId(String deviceId) {
        // TextUtils.isEmpty is true for both null and "", so either input generates a new random
        // id; setDeviceId("abc") stores "abc" unchanged.
        mDeviceId = TextUtils.isEmpty(deviceId) ? UUID.randomUUID().toString() : deviceId;
        return this;
    }

    /**
     * Returns void, unlike most setters here, so this call cannot sit inside a chain.
     */
    @Deprecated
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Deprecated
    public OptionConfig setEnableJavaCrash(boolean enableJavaCrash) {
        isEnableJavaCrash = enableJavaCrash;
        return this;
    }

    @Deprecated
    public OptionConfig setEnableNativeCrash(boolean enableNativeCrash) {
        isEnableNativeCrash = enableNativeCrash;
        return this;
    }

    @Deprecated
    public OptionConfig setEnableAnr(boolean enableAnr) {
        isEnableAnr = enableAnr;
        return this;
    }

    @Deprecated
    public OptionConfig setEventDataReportListener(EventDataReportInterface eventDataReportInterface) {
        mDataReportInterface = eventDataReportInterface;
        return this;
    }

    @Deprecated
    public OptionConfig setEventDataExtInterface(EventDataExtInterface eventDataExtInterface) {
        mDataExtInterface = eventDataExtInterface;
        return this;
    }

    public OptionConfig setEnableSignalChaining(boolean enableSignalChaining) {
        isEnableSignalChaining = enableSignalChaining;
        return this;
    }

    public OptionConfig setEnableSignalWatcher(boolean enableSignalWatcher) {
        isEnableSignalWatcher = enableSignalWatcher;
        return this;
    }

    @Deprecated
    public void setLogcatMaxSize(int logcatMaxSize) {
        this.logcatMaxSize = logcatMaxSize;
    }

    @Deprecated
    public void setEventLogMaxSize(int eventLogMaxSize) {
        this.eventLogMaxSize = eventLogMaxSize;
    }

    @Deprecated
    public void setSampling(int javaCrashSampling, int nativeCrashSampling, int anrSampling, int errorSampling) {
        this.javaCrashSampling = javaCrashSampling;
        this.nativeCrashSampling = nativeCrashSampling;
        this.anrSampling = anrSampling;
        this.errorSampling = errorSampling;
    }

    @Deprecated
    public void setJavaCrashSampling(int javaCrashSampling) {
        this.javaCrashSampling = javaCrashSampling;
    }

    @Deprecated
    public void setNativeCrashSampling(int nativeCrashSampling) {
        this.nativeCrashSampling = nativeCrashSampling;
    }

    @Deprecated
    public void setAnrSampling(int anrSampling) {
        this.anrSampling = anrSampling;
    }

    @Deprecated
    public void setErrorSampling(int errorSampling) {
        this.errorSampling = errorSampling;
    }

    @Deprecated
    public OptionConfig setBigImageReport(boolean bigImageReport) {
        isBigImageReport = bigImageReport;
        return this;
    }

    @Deprecated
    public OptionConfig setEnableJankMonitor(boolean enableJankMonitor) {
        this.enableJankMonitor = enableJankMonitor;
        return this;
    }

    @Deprecated
    public OptionConfig setEnableFpsMonitor(boolean enableFpsMonitor) {
        this.enableFpsMonitor = enableFpsMonitor;
        return this;
    }

    @Deprecated
    public OptionConfig setEnableHangMonitor(boolean enableHangMonitor) {
        this.enableHangMonitor = enableHangMonitor;
        return this;
    }

    @Deprecated
    public OptionConfig setJankThresholdMs(long jankThresholdMs) {
        // The threshold has a lower bound of 1: 0 or any negative value becomes 1, and 150 stays
        // 150.
        this.jankThresholdMs = Math.max(1L, jankThresholdMs);
        return this;
    }

    @Deprecated
    public OptionConfig setJankStackStartDelayMs(long jankStackStartDelayMs) {
        // A negative delay becomes 0, while 0 itself is kept.
        this.jankStackStartDelayMs = Math.max(0L, jankStackStartDelayMs);
        return this;
    }

    @Deprecated
    public OptionConfig setJankStackSampleIntervalMs(long jankStackSampleIntervalMs) {
        // The interval has a lower bound of 5: an input of 2 is stored as 5.
        this.jankStackSampleIntervalMs = Math.max(5L, jankStackSampleIntervalMs);
        return this;
    }

    @Deprecated
    public OptionConfig setJankMaxSampleCount(int jankMaxSampleCount) {
        // At least 10 samples are kept: an input of 3 is stored as 10.
        this.jankMaxSampleCount = Math.max(10, jankMaxSampleCount);
        return this;
    }

    @Deprecated
    public OptionConfig setJankSampling(int jankSampling) {
        // Clamps the rate to 0..100 with min and then max: 150 becomes 100, -5 becomes 0, and 30
        // stays 30.
        this.jankSampling = Math.max(0, Math.min(100, jankSampling));
        return this;
    }

    @Deprecated
    public OptionConfig setCoexistJankSampling(int coexistJankSampling) {
        // Uses the same 0..100 clamp as setJankSampling.
        this.coexistJankSampling = Math.max(0, Math.min(100, coexistJankSampling));
        return this;
    }

    @Deprecated
    public OptionConfig setLongLagThresholdMs(long longLagThresholdMs) {
        // Both long-lag values have a lower bound of 1.
        this.longLagThresholdMs = Math.max(1L, longLagThresholdMs);
        return this;
    }

    @Deprecated
    public OptionConfig setLongLagMinReportDurationMs(long longLagMinReportDurationMs) {
        this.longLagMinReportDurationMs = Math.max(1L, longLagMinReportDurationMs);
        return this;
    }

    @Deprecated
    public OptionConfig setHangThresholdMs(long hangThresholdMs) {
        // The hang threshold has a lower bound of 100: an input of 50 is stored as 100.
        this.hangThresholdMs = Math.max(100L, hangThresholdMs);
        return this;
    }

    @Deprecated
    public OptionConfig setFluencyReportWindowMs(long fluencyReportWindowMs) {
        // The window has a lower bound of 10,000: an input of 5000 becomes 10000.
        this.fluencyReportWindowMs = Math.max(10_000L, fluencyReportWindowMs);
        return this;
    }

    @Deprecated
    public OptionConfig setFpsIdleGapMs(long fpsIdleGapMs) {
        // The idle gap has a lower bound of 100, the same floor as the hang threshold.
        this.fpsIdleGapMs = Math.max(100L, fpsIdleGapMs);
        return this;
    }

    @Deprecated
    public OptionConfig setJankForegroundOnly(boolean jankForegroundOnly) {
        this.jankForegroundOnly = jankForegroundOnly;
        return this;
    }

    @Deprecated
    public OptionConfig setMainLooperPrinterDelegate(Printer delegate) {
        // Stored as given; null is accepted.
        mainLooperPrinterDelegate = delegate;
        return this;
    }

    /**
     * The only writer of the two volatile runtime flags.
     */
    public void setMainLooperPrinterRuntimeState(boolean observed, boolean conflict) {
        mainLooperPrinterObserved = observed;
        mainLooperPrinterConflict = conflict;
    }

    /**
     * Each call returns a new instance, and this class keeps no reference to it.
     */
    public GlobalOption global() {
        return new GlobalOption();
    }

    public JavaCrashOption javaCrash() {
        return new JavaCrashOption();
    }

    public NativeCrashOption nativeCrash() {
        return new NativeCrashOption();
    }

    public AnrOption anr() {
        return new AnrOption();
    }

    public JankOption jank() {
        return new JankOption();
    }

    public ErrorOption error() {
        return new ErrorOption();
    }

    public BigImageOption bigImage() {
        return new BigImageOption();
    }

    public Context getContext() {
        return mContext;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isEnableJavaCrash() {
        return isEnableJavaCrash;
    }

    public boolean isEnableNativeCrash() {
        return isEnableNativeCrash;
    }

    public boolean isEnableAnr() {
        return isEnableAnr;
    }

    public EventDataReportInterface getDataReportInterface() {
        return mDataReportInterface;
    }

    public EventDataExtInterface getDataExtInterface() {
        return mDataExtInterface;
    }

    public boolean isEnableSignalChaining() {
        return isEnableSignalChaining;
    }

    public boolean isEnableSignalWatcher() {
        return isEnableSignalWatcher;
    }

    public int getLogcatMaxSize() {
        return logcatMaxSize;
    }

    public int getEventLogMaxSize() {
        return eventLogMaxSize;
    }

    public int getJavaCrashSampling() {
        return javaCrashSampling;
    }

    public int getNativeCrashSampling() {
        return nativeCrashSampling;
    }

    public int getAnrSampling() {
        return anrSampling;
    }

    public int getErrorSampling() {
        return errorSampling;
    }

    public boolean isBigImageReport() {
        return isBigImageReport;
    }

    public boolean isEnableJankMonitor() {
        return enableJankMonitor;
    }

    public boolean isEnableFpsMonitor() {
        return enableFpsMonitor;
    }

    public boolean isEnableHangMonitor() {
        return enableHangMonitor;
    }

    public long getJankThresholdMs() {
        return jankThresholdMs;
    }

    public long getJankStackStartDelayMs() {
        return jankStackStartDelayMs;
    }

    public long getJankStackSampleIntervalMs() {
        return jankStackSampleIntervalMs;
    }

    public int getJankMaxSampleCount() {
        return jankMaxSampleCount;
    }

    public int getJankSampling() {
        return jankSampling;
    }

    public int getCoexistJankSampling() {
        return coexistJankSampling;
    }

    public long getLongLagThresholdMs() {
        return longLagThresholdMs;
    }

    public long getLongLagMinReportDurationMs() {
        return longLagMinReportDurationMs;
    }

    public long getHangThresholdMs() {
        return hangThresholdMs;
    }

    public long getFluencyReportWindowMs() {
        return fluencyReportWindowMs;
    }

    public long getFpsIdleGapMs() {
        return fpsIdleGapMs;
    }

    public boolean isJankForegroundOnly() {
        return jankForegroundOnly;
    }

    public Printer getMainLooperPrinterDelegate() {
        return mainLooperPrinterDelegate;
    }

    public PerformanceMonitorMode getPerformanceMonitorMode() {
        return performanceMonitorMode;
    }

    public boolean isPerformanceMonitorEnabled() {
        // True for every mode except DISABLED, including the default EXCLUSIVE.
        return performanceMonitorMode != PerformanceMonitorMode.DISABLED;
    }

    public boolean isMainLooperPrinterObserved() {
        return mainLooperPrinterObserved;
    }

    public boolean isMainLooperPrinterConflict() {
        return mainLooperPrinterConflict;
    }

    public ILogger getLogger() {
        return logger;
    }
}
