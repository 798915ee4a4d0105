package app.jank;

import android.content.Context;

import com.common.apm.Apm;
import com.common.apm.bean.EventPayload;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;

import java.util.Random;

/** What the monitors share: their options, sampling and reporting. */
public abstract class PerfMonitorBase {
    private static final Random random = new Random();
    public OptionConfig config;

    public void start(OptionConfig config) {
        this.config = config;
    }

    /** True for the given percentage of calls: 100 always, 0 never. */
    public boolean isSampled(float rate) {
        return rate >= 100f || random.nextFloat() * 100f < rate;
    }

    public boolean shouldSample(int rate) {
        return isSampled(rate);
    }

    public void report(Context context, EventPayload payload, OptionConfig config, EventDataReportInterface report, boolean crash) {
        Apm.send(payload, config, report, crash);
    }
}
