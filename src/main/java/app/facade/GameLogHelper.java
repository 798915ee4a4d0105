/*
 * Gives static access to the GameLogCollectProvider, which is looked up lazily and cached, for
 * recording a game log path and forwarding a feedback tag.
 */
package app.facade;

import com.common.route.log.GameLogCollectProvider;

import router.ServiceLocator;

public class GameLogHelper {
    private static GameLogCollectProvider gameLogProvider;
    public static void recordGameLogPath(final String gameLog, final String msg) {
        GameLogCollectProvider provider = getGameLogProvider();
        if (provider != null) {
            provider.gameLogPathStatic(gameLog, msg);
        }
    }

    private static GameLogCollectProvider getGameLogProvider() {
        // A null lookup is not cached, so every call retries ServiceLocator until a provider is
        // found.
        if (gameLogProvider == null) {
            gameLogProvider = ServiceLocator.getInstance().getProvider(GameLogCollectProvider.class);
        }
        return gameLogProvider;
    }

    public static void sendFeedback(final String tag) {
        GameLogCollectProvider provider = getGameLogProvider();
        if (provider != null) {
            provider.feedbackOverCallback(tag);
        }
    }
}
