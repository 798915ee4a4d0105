// Stand-in for the APM event statistics back end: records each saved event and each flush.
package statistic;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventStatistics {
    /** Each saved event: {name, fields as JSON}. */
    public static final List<String[]> events = new CopyOnWriteArrayList<>();
    public static volatile int flushes;

    public static void saveEvent(String eventName, String fields) {
        Log.d("EventStatistics", eventName + " " + fields);
        events.add(new String[]{eventName, fields});
    }

    public static void flush() {
        flushes++;
    }
}
