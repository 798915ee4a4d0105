/*
 * One event: a name, a crash type and a field map that callers fill through the live reference
 * getUploadFields returns.
 */
package com.common.apm.bean;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** One APM event. */
public class EventBean {
    private final String eventName;
    private final int crashType;
    private final Map<String, Object> uploadFields = new LinkedHashMap<>();

    public EventBean(String eventName, int crashType) {
        this.eventName = eventName;
        this.crashType = crashType;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * Returns the map itself, not a copy; Apm.send and EventPayload write fields through it.
     */
    public Map<String, Object> getUploadFields() {
        return uploadFields;
    }

    public int getCrashType() {
        return crashType;
    }

    public String getCrashStack() {
        // Gives the text "null" when no stack field was put.
        return String.valueOf(uploadFields.get("error_thread_stack_trace"));
    }

    public String fieldsToString() {
        return new JSONObject(uploadFields).toString();
    }
}
