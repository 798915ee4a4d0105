package util;

import android.util.Log;

import com.common.apm.Apm;
import com.common.apm.interfaces.ILogger;

/** The APM's log: the logger the app set in the options, else logcat. */
public class Logger {
    public static void log(String tag, String msg, int level) {
        ILogger logger = Apm.config == null ? null : Apm.config.getLogger();
        if (logger != null) {
            logger.log(tag, msg, level);
        } else {
            Log.d(tag, msg);
        }
    }
}
