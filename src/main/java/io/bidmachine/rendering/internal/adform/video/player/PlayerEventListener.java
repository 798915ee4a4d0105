/*
 * Events a player reports, each carrying the source player. AbstractVideoPlayer sends onPrepared
 * once per instance, onStop when it marks playback finished, and onBufferingChanged on mute
 * transitions.
 */
package io.bidmachine.rendering.internal.adform.video.player;

import io.bidmachine.rendering.model.AdError2;

public interface PlayerEventListener {

    void onPrepared(Player source);

    void onError2(Player source, AdError2 error);

    void onBufferingChanged(Player source, boolean isInBufferingMode);

    void onFirstQuartile(Player source);

    void onMidpoint(Player source);

    void onThirdQuartile(Player source);

    void onStart(Player source);

    void onStop(Player source);

    void onSeek(Player source, long position);

    void onBufferStart(Player source);

    void onFailure(Player source, AdError2 error);

    void onBufferEnd(Player source);

    void onPause(Player source);

    void onVolumeChanged(Player source, float value);

}
