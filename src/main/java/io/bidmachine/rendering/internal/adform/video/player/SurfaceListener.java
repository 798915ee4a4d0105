/*
 * Marker type adding nothing to TextureView.SurfaceTextureListener.
 */
package io.bidmachine.rendering.internal.adform.video.player;

import android.view.TextureView;

public interface SurfaceListener extends TextureView.SurfaceTextureListener {

}
