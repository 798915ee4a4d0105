// Stand-in for the analytics back end's current-game record (game, mode, level); nothing in this code sets it.
package statistic;

public class GameInfo {
    private static final GameInfo instance = new GameInfo();
    private String gameName = "";
    private String modeName = "";
    private int modeLevel;

    public static GameInfo getInstance() {
        return instance;
    }

    public String getGameName() {
        return gameName;
    }

    public String getModeName() {
        return modeName;
    }

    public int getModeLevel() {
        return modeLevel;
    }
}
