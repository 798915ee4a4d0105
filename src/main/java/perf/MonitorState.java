/*
 * Bundles a monitor's config with the context and report interface read from it once at
 * construction, and forwards payloads to Apm.send.
 */
package perf;

import android.content.Context;

import com.common.apm.Apm;
import com.common.apm.bean.EventPayload;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.option.OptionConfig;

/** What a monitor reports with: its config, the app context and the report interface. */
public class MonitorState {
    public final Context context;
    public final OptionConfig config;
    public final EventDataReportInterface reportInterface;

    public MonitorState(OptionConfig config) {
        this.config = config;
        this.context = config.getContext();
        this.reportInterface = config.getDataReportInterface();
    }

    public void record(EventPayload payload) {
        // With no report interface, the payload is dropped rather than sent.
        if (reportInterface != null) {
            Apm.send(payload, config, reportInterface, false);
        }
    }
}
