/*
 * Mutable holder for one float ratio, 0 until set; no range is enforced.
 */
package app.media;

public class ProgressHolder {
    private float ratio;

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }
}
