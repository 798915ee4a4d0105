/*
 * Logs a throwable with its stack trace at error level; a null message prints as "null".
 */
package logging;

import android.util.Log;

public class ErrorLogger {
    public static void log(Throwable e) {
        Log.e("COM-Error", String.valueOf(e.getMessage()), e);
    }
}
