package com.common.apm.interfaces;

import android.util.ArrayMap;

/** Common params added to each APM event. */
public interface EventDataExtInterface {
    ArrayMap getEventDataExt();
}
