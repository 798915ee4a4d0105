package com.common.route.banhao;

import android.app.Activity;
import android.content.Context;

/** Route: the game's licence number (banhao) display. */
public interface BanhaoProvider {
    void showBanhao(Context context);

    String getBanhaoInGame(Activity activity);
}
