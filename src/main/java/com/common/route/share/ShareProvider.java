package com.common.route.share;

/** Route: shares the app (text and images) through the system's send intent. */
public interface ShareProvider {
    void init();

    void shareApp(int type, String content, String title, String name, String[] extraImages, int shareType);

    void shareApp(int type, String content, String title, String name, String[] extraImages);
}
