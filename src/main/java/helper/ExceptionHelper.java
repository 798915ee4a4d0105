package helper;

import com.common.common.utils.AppLogger;

/** What the app does after an ANR report (exception type 4); this build only logs it. */
public class ExceptionHelper {
    public static void handleException() {
        AppLogger.error("COM-ExceptionHelper", "app not responding reported");
    }
}
