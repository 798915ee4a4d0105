package com.common.route.announcement;

import android.content.Context;

/** The in-game announcement shown after the game's first scene. */
public interface AnnouncementProvider {
    void initInGameFirstSceneLoadEnd(Context context);

    void onConfigChanged();
}
