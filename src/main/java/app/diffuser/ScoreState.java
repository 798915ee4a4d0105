/*
 * Gson-mapped holder for a score, the day it applies to as text, and whether scoring has happened.
 */
package app.diffuser;

import com.google.gson.annotations.SerializedName;

public class ScoreState {

    @SerializedName("score")
    public int score;
    @SerializedName("day")
    public String day;
    @SerializedName("hasScored")
    public boolean hasScored;
}
