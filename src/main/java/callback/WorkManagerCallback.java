/*
 * Callback through which a background work component hands out log lines by tag and report data as
 * a key-value map.
 */
package callback;

import java.util.HashMap;

public interface WorkManagerCallback {
    void log(String tag, String content);

    void onReport(HashMap<String, Object> map);
}
