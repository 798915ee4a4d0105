package com.common.apm.bean;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import event.EventType;

/** An event the monitors build: its fields, plus text attachments written to one log file. */
public class EventPayload extends EventBean {
    public final EventType type;
    public RandomAccessFile attachmentFile;
    public File logFile;

    public EventPayload(EventType type) {
        super(type.name().toLowerCase(), type.crashType);
        this.type = type;
    }

    public void put(String key, Object value) {
        getUploadFields().put(key, value);
    }

    public void putAll(Map<String, ?> values) {
        getUploadFields().putAll(values);
    }

    public void putWithContext(Context context, String key, Object value) {
        put(key, value);
    }

    /** Appends a named text block to the event's log file (cache dir/apm), opened on first use. */
    public void attach(Context context, String name, String text) {
        try {
            if (attachmentFile == null) {
                File dir = new File(context.getCacheDir(), "apm");
                dir.mkdirs();
                logFile = new File(dir, type.name().toLowerCase() + "_" + UUID.randomUUID() + ".log");
                attachmentFile = new RandomAccessFile(logFile, "rw");
            }
            attachmentFile.write(("<" + name + ">\n" + text + "</" + name + ">\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            put(name, text);
        }
    }
}
