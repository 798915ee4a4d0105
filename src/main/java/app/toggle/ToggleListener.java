/*
 * Single-method callback that receives the new on/off value each time something toggles.
 */
package app.toggle;

public interface ToggleListener {
    void onToggle(boolean toggle);
}
