/*
 * Plain data holder that Gson fills from JSON using the keys in the SerializedName annotations.
 * The three nested item classes hold integer pairs (day and time, type and score, score and time)
 * that the outer lists collect. Each has a no-argument constructor for Gson and a two-argument one
 * for building defaults in code.
 */
package app.diffuser;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiffuserConfig {
    @SerializedName("installDay")
    public List<InstallDayItem> installDays;

    @SerializedName("levelLimit")
    public int levelLimit;

    @SerializedName("decayRate")
    public double decayRate;

    @SerializedName("action")
    public List<ActionItem> actions;

    @SerializedName("cdTime")
    public List<CdTimeItem> cdTimes;

    @SerializedName("completePlayCount")
    public int completePlayCount;

    @SerializedName("completePlayRate")
    public double completePlayRate;

    @SerializedName("diffUserRate")
    public double diffUserRate;

    public static class InstallDayItem {
        @SerializedName("day")
        public int day;
        @SerializedName("time")
        public int time;

        public InstallDayItem(int day, int time) {
            this.day = day;
            this.time = time;
        }

        /**
         * Gson uses this constructor when parsing, and any field left out of the JSON stays at 0.
         */
        public InstallDayItem() {
        }
    }

    public static class ActionItem {
        @SerializedName("type")
        public int type;
        @SerializedName("score")
        public int score;

        public ActionItem(int type, int score) {
            this.type = type;
            this.score = score;
        }

        public ActionItem() {
        }
    }

    public static class CdTimeItem {
        @SerializedName("score")
        public int score;
        @SerializedName("time")
        public int time;

        public CdTimeItem(int score, int time) {
            this.score = score;
            this.time = time;
        }

        public CdTimeItem() {
        }
    }
}
