package com.common.route.shortcut;

import android.content.Intent;

/** Route: the launcher shortcuts and the launches that come from them. */
public interface ShortcutProvider {
    void init();

    void judgeIsGotoFeedback(Intent intent, String launcherType);

    void uploadShortcutFeedbackEvent(Intent intent);

    void uploadShortcutSubmitEvent(Intent intent, String launcherType);
}
