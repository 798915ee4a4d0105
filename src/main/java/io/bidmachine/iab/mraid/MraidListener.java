/*
 * Declares the callbacks an implementer receives about an MraidView, covering readiness, loading,
 * resizing, expanding, orientation changes, media and calendar requests, URL opening, privacy
 * sheets and closing; every call passes the view it concerns.
 */
package io.bidmachine.iab.mraid;

import androidx.annotation.NonNull;

import io.bidmachine.iab.MraidProperties;
import io.bidmachine.iab.utils.JsCallback;
import io.bidmachine.rendering.model.PrivacySheetParams;

public interface MraidListener {

    void onReady(@NonNull MraidView mraidView);

    void showPrivacySheet(@NonNull MraidView mraidView, @NonNull PrivacySheetParams params);

    /**
     * Resize, expand and orientation change each pass an MraidProperties object along with the
     * view.
     */
    void onResize(@NonNull MraidView mraidView, @NonNull MraidProperties properties);

    void onLoaded(@NonNull MraidView mraidView);

    void onExpand(@NonNull MraidView mraidView, @NonNull MraidProperties properties);

    void onOrientationChange(@NonNull MraidView mraidView, @NonNull MraidProperties properties);

    /**
     * Calendar parameters arrive as one unparsed string, and the JsCallback is handed over with
     * it.
     */
    void onCreateCalendarEvent(@NonNull MraidView mraidView, @NonNull String parameters, @NonNull JsCallback callback);

    void onPlayVideo(@NonNull MraidView mraidView, @NonNull String url, @NonNull JsCallback callback);

    void onStorePicture(@NonNull MraidView mraidView, @NonNull String url, @NonNull JsCallback callback);

    void onOpenUrl(@NonNull MraidView mraidView, @NonNull String url);

    void onClose(@NonNull MraidView mraidView);
}
