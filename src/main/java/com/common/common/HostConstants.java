package com.common.common;

/** The game's servers, by the business name their requests carry. */
public enum HostConstants {
    SENSITIVEWORDSERV, CLOUDARCHIVE, CDN_ARCHIVE;

    public String getBizName() {
        return name();
    }
}
