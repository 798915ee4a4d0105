package com.common.apm.interfaces;

import com.common.apm.bean.EventBean;

/** Where the APM hands its events and log files. */
public interface EventDataReportInterface {
    void eventDataReport(EventBean eventBean, boolean immediately);

    boolean eventLogReport(String path, String fileName);
}
