package com.common.route.log;

/** Route: collects the game's log file and reports feedback. */
public interface GameLogCollectProvider {
    void gameLogPathStatic(String gameLog, String msg);

    void feedbackOverCallback(String tag);
}
