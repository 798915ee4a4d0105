// Stand-in for the analytics back end's event filter: it keeps the filter the online params give it.
package statistics;

import com.google.gson.JsonElement;

public class EventFilter {
    private static final EventFilter INSTANCE = new EventFilter();
    private volatile JsonElement filter;

    public static EventFilter getInstance() {
        return INSTANCE;
    }

    public void setFilter(JsonElement filter) {
        this.filter = filter;
    }

    public JsonElement getFilter() {
        return filter;
    }
}
