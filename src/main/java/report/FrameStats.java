/*
 * An immutable snapshot of one fluency window's figures: the scene, the foreground and
 * render-active time, the frame counts, the raw and normalized fps, the hitch time, two bucket
 * histograms, and the hang and jank counts with their maxima. Every field is final and set once in
 * the constructor. ReportGate reads renderedFrameCount, hangCount and jankCount to decide whether
 * the window is reported.
 */
package report;

/** One fluency window's figures; the buckets are copies, so the monitor can reset its own. */
public class FrameStats {
    public final String sceneName;
    public final long foregroundDurationMs;
    public final long renderedFrameCount;
    public final long renderActiveDurationMs;
    public final int validRenderSegmentCount;
    public final float refreshRateHz;
    public final double fpsRaw;
    public final double fpsNormalized;
    public final long totalRefreshDurationMs;
    public final long hitchesDurationMs;
    /**
     * Only the reference is final. Whoever holds the stats can still write the array's elements.
     */
    public final long[] frameCountBuckets;
    public final long[] frameDurationBuckets;
    public final int hangCount;
    public final long hangDurationMs;
    public final long maxHangDurationMs;
    public final int jankCount;
    public final long maxJankDurationMs;

    public FrameStats(String sceneName, long foregroundDurationMs, long renderedFrameCount, long renderActiveDurationMs,
                      int validRenderSegmentCount, float refreshRateHz, double fpsRaw, double fpsNormalized,
                      long totalRefreshDurationMs, long hitchesDurationMs, long[] frameCountBuckets,
                      long[] frameDurationBuckets, int hangCount, long hangDurationMs, long maxHangDurationMs,
                      int jankCount, long maxJankDurationMs) {
        this.sceneName = sceneName;
        this.foregroundDurationMs = foregroundDurationMs;
        this.renderedFrameCount = renderedFrameCount;
        this.renderActiveDurationMs = renderActiveDurationMs;
        this.validRenderSegmentCount = validRenderSegmentCount;
        this.refreshRateHz = refreshRateHz;
        this.fpsRaw = fpsRaw;
        this.fpsNormalized = fpsNormalized;
        this.totalRefreshDurationMs = totalRefreshDurationMs;
        this.hitchesDurationMs = hitchesDurationMs;
        // clone() throws NullPointerException on a null array, so both bucket arrays must be
        // non-null. A shallow copy is a full copy for a long[].
        this.frameCountBuckets = frameCountBuckets.clone();
        this.frameDurationBuckets = frameDurationBuckets.clone();
        this.hangCount = hangCount;
        this.hangDurationMs = hangDurationMs;
        this.maxHangDurationMs = maxHangDurationMs;
        this.jankCount = jankCount;
        this.maxJankDurationMs = maxJankDurationMs;
    }
}
