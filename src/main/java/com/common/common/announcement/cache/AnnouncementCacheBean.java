package com.common.common.announcement.cache;

/** When an announcement was last shown (kept per id in the announcement_cache preference). */
public class AnnouncementCacheBean {
    private int id;
    private int type;
    private long showTime;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getShowTime() {
        return showTime;
    }

    public void setShowTime(long showTime) {
        this.showTime = showTime;
    }
}
