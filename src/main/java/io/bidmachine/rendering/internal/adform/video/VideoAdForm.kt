/*
 * Plays a video ad inside the AdForm lifecycle. load picks a media source from the element's
 * resource URLs or its adm, queues creation of a player on ProgressTimer and asks the
 * MediaSourceLoader for a Uri; ResourceCallback then gives that Uri to the player and prepares it.
 * PlayerListener turns player callbacks into measurer notifications, event callbacks and the
 * adform listener's onReady, onLoadFailed or onPlayFailed. Player operations are posted through
 * ProgressTimer and share the nullable player field, which is null until createPlayer succeeds and
 * again after disposePlayer, so the posted tasks do nothing in those periods.
 */
package io.bidmachine.rendering.internal.adform.video

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import io.bidmachine.rendering.internal.StringHasher
import io.bidmachine.rendering.internal.adform.AdForm
import io.bidmachine.rendering.internal.adform.AdformPlayerListener
import io.bidmachine.rendering.internal.adform.video.player.Player
import io.bidmachine.rendering.internal.adform.video.player.PlayerEventListener
import io.bidmachine.rendering.internal.adform.video.player.PlayerFactory
import io.bidmachine.rendering.internal.detector.brokencreative.BrokenCreativeDetector
import io.bidmachine.rendering.internal.event.EventCallback
import io.bidmachine.rendering.MediaSourceLoader
import io.bidmachine.rendering.measurer.VideoMeasurer
import io.bidmachine.rendering.model.AdElementParams
import io.bidmachine.rendering.model.AdError2
import io.bidmachine.rendering.model.MediaSource
import io.bidmachine.rendering.model.UrlResourceSource
import io.bidmachine.rendering.utils.ProgressTimer
import io.bidmachine.util.SystemComponent

internal class VideoAdForm(
    context: Context,
    assetsHolder: Any,
    repository: MediaSourceLoader,
    adElementParams: AdElementParams,
    adFormListener: AdformPlayerListener,
    eventCallback: EventCallback,
    detector: BrokenCreativeDetector?,
    private val measurer: VideoMeasurer?
) : AdForm(context, assetsHolder, repository, adElementParams, adFormListener, eventCallback, detector) {

    private var player: Player? = null

    override fun mute(viewId: Int?) = ProgressTimer.post { mutePlayer(viewId) }

    override fun onSkipRequested() = skip()

    override fun load() {
        val resource = getAdElementParams().getResource()?.getSource()
        // A resource of another type than UrlResourceSource leaves the list empty instead of falling back to the adm
        val source =
            if (resource != null) {
                when (resource) {
                    is UrlResourceSource -> resource.getUrls()
                    else -> {
                        logWarning("Invalid resource type (${resource.javaClass.simpleName}), it should be UrlResourceSource")
                        null
                    }
                }
            } else {
                // A null adm leaves source null as well, so both branches can end with no URLs.
                getAdElementParams().getAdm()?.let { listOf(it) }
            }
        // Failure to build a MediaSource ends loading as a load failure; for example, with no
        // resource and no adm, source is null, an empty list is passed, and the message reads
        // "Invalid adm url (null)".
        val mediaSource = MediaSource.create(source ?: emptyList()) ?: return reportError(AdError2("Invalid adm url ($source)"))
        // Streamed media always uses the "exo" player; any other delivery type takes the player
        // type from the element's "player" parameter.
        val playerType =
            if (mediaSource.deliveryType == MediaSource.DeliveryType.STREAM) "exo"
            else getAdElementParams().getParam("player")
        // Creation is queued before the load request, and the success callback also posts its
        // work; if createPlayer fails, player stays null and that later work returns without
        // touching it.
        ProgressTimer.post { createPlayer(playerType) }
        getRepository().load(mediaSource, getAssetsHolder(), ResourceCallback())
    }

    override fun pause() = ProgressTimer.post { pausePlayer() }

    override fun skip() = ProgressTimer.post { skipPlayer() }

    override fun onAddedToContainer(rootContainer: ViewGroup) = ProgressTimer.post { notifyViewAdded(rootContainer) }

    /**
     * The base class resumes first, then playback is queued.
     */
    override fun resume() {
        super.resume()
        ProgressTimer.post { startPlayback() }
    }

    override fun complete() = ProgressTimer.post { completePlayer() }

    override fun unmute(viewId: Int?) = ProgressTimer.post { setPlayerVolume(viewId) }

    fun releasePlayer() = ProgressTimer.post { disposePlayer() }

    override fun onShown() = super.onShown().also { measurer?.onShown() }

    /**
     * Null before the player is created and after it is disposed.
     */
    override fun getContentView(): View? = player?.getView()

    override fun onClicked(component: SystemComponent?) {
        // The measurer records the click before the base class handles it.
        measurer?.onClicked()
        super.onClicked(component)
    }

    // Without a measurer the player is released right away, otherwise once the measurer is destroyed
    override fun onDestroy() {
        measurer?.destroy { releasePlayer() } ?: releasePlayer()
    }

    private fun mutePlayer(volume: Int?) = player?.mute(volume)

    private fun setPlayerVolume(volume: Int?) = player?.unmute(volume)

    private fun startPlayback() = player?.play()

    /**
     * The skip is reported to the measurer and event callback only when a player exists.
     */
    private fun skipPlayer() = player?.let {
        it.skip()
        measurer?.onMediaSkipped()
        getEventCallback().onMediaSkipped()
    }

    /**
     * Clearing the field makes every later posted operation a no-op.
     */
    private fun disposePlayer() {
        player?.destroy()
        player = null
    }

    private fun completePlayer() = player?.complete()

    private fun notifyViewAdded(rootContainer: ViewGroup) {
        val player = player
        if (player != null) {
            measurer?.onViewAddedToContainer(player.getView(), rootContainer)
        }
    }

    private fun pausePlayer() = player?.pause()

    /**
     * The listener is attached and the measurer gets the view before the field is set, so a throw
     * at any step leaves player null and is reported as a load failure.
     */
    private fun createPlayer(type: String) {
        try {
            val player = PlayerFactory.create(getContext(), type)
            player.setListener(PlayerListener())
            measurer?.onViewCreated(player.getView())
            this.player = player
        } catch (e: Throwable) {
            StringHasher.log(e)
            reportError(AdError2.fromThrowable(e))
        }
    }

    /**
     * Each playback milestone goes first to the measurer, when one exists, and then to the event
     * callback.
     */
    inner class PlayerListener : PlayerEventListener {

        override fun onBufferEnd(player: Player) {
            // Playback goes on. onShown also notifies the measurer, so it learns the form was shown
            // before it is told about the resume.
            onShown()
            measurer?.onMediaResumed()
            getEventCallback().onMediaResumed()
        }

        override fun onBufferStart(player: Player) {}

        /**
         * Player errors are reported as load failures, while failures are reported as play
         * failures.
         */
        override fun onError2(player: Player, error: AdError2) = reportError(error)

        override fun onFailure(player: Player, error: AdError2) = handleError(error)

        override fun onBufferingChanged(player: Player, buffering: Boolean) {
            // The id is null when there is no root view.
            val rootViewId = getRootView()?.id
            if (buffering) getEventCallback().onBufferingStart(rootViewId) else getEventCallback().onBufferingEnd(rootViewId)
        }

        override fun onFirstQuartile(player: Player) {
            measurer?.onMediaFirstQuartile()
            getEventCallback().onMediaFirstQuartile()
        }

        override fun onMidpoint(player: Player) {
            measurer?.onMediaMidpoint()
            getEventCallback().onMediaMidpoint()
        }

        override fun onPrepared(player: Player) {
            measurer?.onViewReady(player.getView())
            // The form is reported as loaded once prepared, after the measurer gets the view.
            getAdFormListener().onReady(this@VideoAdForm)
        }

        /**
         * A seek is reported as progress, with duration first and the new position second.
         */
        override fun onSeek(player: Player, position: Long) = getEventCallback().onMediaProgress(player.getDuration(), position)

        override fun onStart(player: Player) {
            measurer?.onMediaStarted(player.getDuration(), player.getVolume())
            getEventCallback().onMediaStarted()
        }

        override fun onStop(player: Player) {
            measurer?.onMediaCompleted()
            getEventCallback().onMediaCompleted()
        }

        override fun onPause(player: Player) {
            measurer?.onMediaPaused()
            getEventCallback().onMediaPaused()
        }

        override fun onThirdQuartile(player: Player) {
            measurer?.onMediaThirdQuartile()
            getEventCallback().onMediaThirdQuartile()
        }

        override fun onVolumeChanged(player: Player, volume: Float) {
            // Volume changes go only to the measurer; no event callback is made.
            measurer?.onMediaVolumeChanged(volume)
        }
    }

    inner class ResourceCallback : MediaSourceLoader.ResultCallback<Uri> {

        override fun onError(error: AdError2) = reportError(error)

        override fun onSuccess(uri: Uri) {
            // The work is posted so that it reads the player on the same queue that created it; a
            // throw from setDataSource or prepare becomes a load failure.
            ProgressTimer.post {
                try {
                    val player = player ?: return@post
                    player.setDataSource(uri)
                    player.prepare()
                } catch (e: Throwable) {
                    StringHasher.log(e)
                    reportError(AdError2.fromThrowable(e))
                }
            }
        }

    }

    /**
     * Tells the measurer about the error, then ends the form as failed to load.
     */
    private fun reportError(error: AdError2) {
        measurer?.onError(error)
        getAdFormListener().onLoadFailed(this, error)
    }

    /**
     * Same as reportError, but the listener is told that playback failed rather than loading.
     */
    private fun handleError(error: AdError2) {
        measurer?.onError(error)
        getAdFormListener().onPlayFailed(this, error)
    }

}
