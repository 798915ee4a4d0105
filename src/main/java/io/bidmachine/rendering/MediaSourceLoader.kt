/*
 * Declares how a media source is loaded as a Uri, Bitmap or text, either through callbacks or as
 * suspend calls that return a Result. Each load names a holder object, and release takes a holder
 * of the same kind. resolveSourceUriSuspend takes MediaSourceData rather than MediaSource.
 */
package io.bidmachine.rendering

import android.graphics.Bitmap
import android.net.Uri
import androidx.annotation.MainThread
import io.bidmachine.rendering.model.AdError2
import io.bidmachine.rendering.model.MediaSource
import io.bidmachine.rendering.model.MediaSourceData

internal interface MediaSourceLoader {

    fun loadUriAsync(
        mediaSource: MediaSource,
        mediaSourceHolder: Any,
        resultCallback: ResultCallback<Uri>
    )

    fun loadBitmapAsync(
        mediaSource: MediaSource,
        mediaSourceHolder: Any,
        resultCallback: ResultCallback<Bitmap>
    )

    fun loadTextAsync(
        mediaSource: MediaSource,
        mediaSourceHolder: Any,
        resultCallback: ResultCallback<String>
    )

    fun release(mediaSourceHolder: Any)

    suspend fun loadUriSuspend(
        mediaSource: MediaSource,
        mediaSourceHolder: Any
    ): Result<Uri>

    suspend fun resolveSourceUriSuspend(
        mediaSource: MediaSourceData,
        mediaSourceHolder: Any
    ): Result<Uri>

    interface ResultCallback<SuccessType> {
        @MainThread
        fun onSuccess(result: SuccessType)

        @MainThread
        fun onError(error: AdError2)
    }
}
