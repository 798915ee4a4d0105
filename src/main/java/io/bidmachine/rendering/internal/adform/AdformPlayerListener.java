/*
 * Callbacks about an AdForm's lifecycle: readiness, completion, and load, play or stop failures
 * that carry an AdError2.
 */
package io.bidmachine.rendering.internal.adform;

import io.bidmachine.rendering.model.AdError2;

public interface AdformPlayerListener {

    void onLoadFailed(AdForm adForm, AdError2 adError);

    void onReady(AdForm adForm);

    void onPlayFailed(AdForm adForm, AdError2 adError);

    void onStopFailed(AdForm adForm, AdError2 adError);

    void onComplete(AdForm adForm);
}
