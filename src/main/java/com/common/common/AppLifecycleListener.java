/*
 * Declares callbacks for when the app moves between foreground and background.
 */
package com.common.common;

public interface AppLifecycleListener {
    void onAppEnterForeground();
    void onAppEnterBackground();
}
