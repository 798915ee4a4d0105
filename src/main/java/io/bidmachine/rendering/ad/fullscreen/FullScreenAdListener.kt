/*
 * Listener for full-screen ad events, typed to receive the FullScreenAdController that raised
 * them.
 */
package io.bidmachine.rendering.ad.fullscreen

import io.bidmachine.rendering.ad.AdListener

public interface FullScreenAdListener : AdListener<FullScreenAdController>
