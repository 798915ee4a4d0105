/*
 * Contract for controlling playback: seek to a value, resume and pause.
 */
package io.bidmachine.rendering.internal;

public interface PlaybackControl {
    void seekTo(long value);

    void resume();

    void pause();
}
