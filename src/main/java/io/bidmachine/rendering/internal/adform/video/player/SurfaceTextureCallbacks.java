/*
 * Static surface hooks whose bodies are empty, so calls return without touching the receiver or
 * surface.
 */
package io.bidmachine.rendering.internal.adform.video.player;

import android.graphics.SurfaceTexture;

public final class SurfaceTextureCallbacks {

    public static void onAvailable(SurfaceListener receiver, SurfaceTexture surface) {
    }

    public static void onSizeChanged(SurfaceListener receiver, SurfaceTexture surface, int width, int height) {
    }

}
