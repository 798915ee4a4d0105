package com.common.common;

/** The game's server kinds, by the business name that Volley reports requests under. */
public enum HostConstants {
    REMOTECFG("remotecfg"),
    CDN("cdn"),
    SENSITIVEWORDSERV("SENSITIVEWORDSERV"),
    CLOUDARCHIVE("CLOUDARCHIVE"),
    CDN_ARCHIVE("CDN_ARCHIVE");

    private final String bizName;

    HostConstants(String bizName) {
        this.bizName = bizName;
    }

    public String getBizName() {
        return bizName;
    }
}
