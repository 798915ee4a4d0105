/*
 * Measures the gap between Choreographer frames and hands long gaps to FluencyMonitor while
 * holding its lock.
 */
package app.jank;

import android.os.SystemClock;
import android.view.Choreographer;

/** Frame callback of the hang monitor: a gap between frames over the hang threshold is a hang. */
public final class HangFrameCallback implements Choreographer.FrameCallback {
    private final FluencyMonitor monitor;

    public HangFrameCallback(FluencyMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        long now = SystemClock.uptimeMillis();
        synchronized (monitor.lock) {
            long last = monitor.lastHangFrameMs;
            // Zero means no earlier frame, so the first frame only records its time. Example: with
            // a 700 ms threshold, frames at 1000 and 1900 ms leave a 900 ms gap, which is reported
            // only if mergeHangRange returns a range.
            if (last != 0 && now - last > monitor.config.getHangThresholdMs()) {
                long[] range = monitor.mergeHangRange(last, now);
                if (range != null) monitor.onHangDetected(range[0], range[1], "choreographer");
            }
            monitor.lastHangFrameMs = now;
        }
        // Posts itself again; without this, later frames would not be observed.
        Choreographer.getInstance().postFrameCallback(this);
    }
}
