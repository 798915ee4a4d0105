/*
 * Wraps a Looper's Printer: a line starting with the dispatch marker starts a session on the
 * JankMonitor and one starting with the finished marker ends it. Empty or null lines trigger
 * neither. Every line, even when a session call throws, is then passed to the previous Printer.
 */
package app.jank;

import android.text.TextUtils;
import android.util.Printer;

/**
 * 作为 Looper 的 Printer，识别消息分发的开始 / 结束并通知 {@link JankMonitor}，
 * 同时把日志转发给原有的 Printer。
 */
public final class LooperMessageMonitor implements Printer {
    private static final String DISPATCH_START = ">>>>> Dispatching";
    private static final String DISPATCH_END   = "<<<<< Finished";

    public final JankMonitor looperMonitor;
    public final Printer delegate;

    public LooperMessageMonitor(JankMonitor looperMonitor, Printer delegate) {
        this.looperMonitor = looperMonitor;
        this.delegate = delegate;
    }

    @Override
    public void println(String x) {
        try {
            if (!TextUtils.isEmpty(x)) {
                if (x.startsWith(DISPATCH_START)) {
                    looperMonitor.startSession();
                } else if (x.startsWith(DISPATCH_END)) {
                    looperMonitor.endSession();
                }
            }
        } finally {
            // Skipping itself as delegate keeps println from calling itself endlessly.
            if (delegate != null && delegate != this) delegate.println(x);
        }
    }
}
