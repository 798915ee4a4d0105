package com.common.apm.bean;

/** One APM event. */
public class EventBean {
}
