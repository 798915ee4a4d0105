/*
 * Drives one full-screen ad. It builds an AdView, asks a state machine whether each lifecycle
 * event is allowed, and relays accepted events to a FullScreenAdListener on the main thread.
 * prepare installs an inner listener on the AdView and starts loading. From then on, AdView events
 * flow through that listener into the private handle methods, which check the state before
 * posting. show passes the controller to FullScreenAdShower only once the state reports loaded.
 * attachToActivity supplies the Activity the view attaches to.
 */
package io.bidmachine.rendering.ad.fullscreen

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import io.bidmachine.rendering.ad.view.AdView
import io.bidmachine.rendering.ad.view.AdViewListener
import io.bidmachine.rendering.internal.state.AdStateMachine
import io.bidmachine.rendering.internal.state.AdStateMachineImpl
import io.bidmachine.rendering.model.AdError2
import io.bidmachine.rendering.model.AdParams
import io.bidmachine.rendering.model.BrokenCreativeEvent
import io.bidmachine.rendering.model.PrivacySheetParams
import io.bidmachine.util.MainThreadRunner
import io.bidmachine.util.SystemComponent
import io.bidmachine.util.TrackerError
import io.bidmachine.util.viewabilitytracker.model.ViewabilityActionEvent

public class FullScreenAdController(
    context: Context,
    adParams: AdParams
) {

    /**
     * Lifecycle gate: when one of its boolean transitions returns false, the matching listener
     * callback is skipped.
     */
    private val state: AdStateMachine = AdStateMachineImpl("FullScreenAd")
    /**
     * Built from the application context, so the view is not handed the caller's context; an
     * Activity is supplied later through attachToActivity.
     */
    private val adView = AdView(
        context = context.applicationContext,
        adParams = adParams
    )
    /**
     * Each posted block reads this at run time, so the block is delivered to the listener set when
     * it runs, not when it was posted.
     */
    private var listener: FullScreenAdListener? = null

    public val isLoaded: Boolean
        get() = state.isLoaded()

    public val isDestroyed: Boolean
        get() = state.isDestroyed()

    public val isAdViewReady: Boolean
        get() = adView.isReady()

    public fun show(context: Context) {
        // A show on an ad that is not loaded is reported as a show failure through the listener
        // instead of throwing, and FullScreenAdShower is not reached.
        if (!isLoaded) {
            reportError(AdError2("FullScreenAd not loaded"))
            return
        }
        FullScreenAdShower.show(this, context)
    }

    private fun handleAction(
        actionEvent: ViewabilityActionEvent,
        error: TrackerError?
    ) {
        // Viewability events are dropped once the state is inactive; no transition is made.
        if (state.isInactive()) return
        MainThreadRunner.post {
            listener?.onViewabilityAction(
                this@FullScreenAdController,
                actionEvent,
                error
            )
        }
    }

    private fun handleComponent(component: SystemComponent) {
        // The interaction is recorded first; the event itself is posted without any state check.
        state.markInteraction()
        MainThreadRunner.post { listener?.onSystemComponentEvent(this, component) }
    }

    private fun handleAdReady() {
        // Load success is reported only if the state accepts ending the load with true.
        if (!state.finishLoad(true)) return
        MainThreadRunner.post { listener?.onAdLoaded(this) }
    }

    private fun handleAdClosed() {
        // A close ends the show with false, while handleAdFinished ends it with true; either one
        // is reported only if the state accepts it.
        if (!state.finishShow(false)) return
        MainThreadRunner.post { listener?.onAdClosed(this) }
    }

    private fun handleBrokenCreative(brokenCreativeEvent: BrokenCreativeEvent) {
        if (state.isInactive()) return
        MainThreadRunner.post {
            listener?.onBrokenCreative(this, brokenCreativeEvent)
        }
    }

    private fun handleAdImpression() {
        if (!state.markImpression()) return
        MainThreadRunner.post { listener?.onAdImpression(this) }
    }

    private fun handleAdFinished() {
        if (!state.finishShow(true)) return
        MainThreadRunner.post { listener?.onAdFinished(this) }
    }

    private fun handleAdExpired() {
        if (!state.markExpired()) return
        MainThreadRunner.post { listener?.onAdExpired(this) }
    }

    private fun handleAdRestart() {
        if (!state.markRestarted()) return
        MainThreadRunner.post { listener?.onAdRestart(this) }
    }

    private fun handleAdError(error: AdError2) {
        // Uses the same finishLoad transition as handleAdReady but passes false, so the state
        // decides whether a failure can still be reported.
        if (!state.finishLoad(false)) return
        MainThreadRunner.post { listener?.onAdLoadFailed(this, error) }
    }

    private fun schedulePrivacySheet(params: PrivacySheetParams) {
        // Privacy sheet requests are posted without consulting the state.
        MainThreadRunner.post { listener?.onShowPrivacySheet(this, params) }
    }

    private fun clearAdView() {
        adView.clear()
    }

    public fun refreshAd() {
        // The order is fixed: the view is cleared, then the show is closed through the same gate
        // as a normal close, then the restart is marked. Each step's callback is posted only if
        // its own transition is accepted.
        clearAdView()
        handleAdClosed()
        handleAdRestart()
    }

    public fun reportError(error: AdError2) {
        // Unlike the handle methods, this posts unconditionally, whatever the state.
        MainThreadRunner.post { listener?.onAdShowFailed(this, error) }
    }

    public fun setListener(listener: FullScreenAdListener?) {
        this.listener = listener
    }

    public fun attachToActivity(activity: Activity) {
        adView.attach(activity)
    }

    public fun destroy() {
        // The state is marked destroyed before the view is torn down, so isDestroyed is already
        // true while teardown runs.
        state.destroy()
        adView.destroy()
    }

    public fun prepare() {
        // If startLoading is refused, no listener is installed and load is not called again.
        if (!state.startLoading()) return
        // The listener is set before load so that events raised during loading reach the handlers.
        adView.setAdViewListener(FullScreenAdViewListenerImpl())
        adView.load()
    }

    public fun setWatermark(drawable: Drawable?) {
        adView.setWatermark(drawable)
    }

    /**
     * Routes each AdView callback to the matching controller method and ignores the AdView
     * argument, since the controller owns a single view.
     */
    private inner class FullScreenAdViewListenerImpl : AdViewListener {

        override fun onSystemComponentEvent(
            adView: AdView,
            component: SystemComponent
        ) {
            handleComponent(component)
        }

        override fun onBrokenCreative(
            adView: AdView,
            brokenCreativeEvent: BrokenCreativeEvent
        ) {
            handleBrokenCreative(brokenCreativeEvent)
        }

        override fun onAdClosed(adView: AdView) {
            handleAdClosed()
        }

        override fun onAdFinished(adView: AdView) {
            handleAdFinished()
        }

        override fun onAdLoadFailed(adView: AdView, error: AdError2) {
            handleAdError(error)
        }

        override fun onAdImpression(adView: AdView) {
            handleAdImpression()
        }

        override fun onAdExpired(adView: AdView) {
            handleAdExpired()
        }

        override fun onAdLoaded(adView: AdView) {
            handleAdReady()
        }

        override fun onAdShowFailed(adView: AdView, error: AdError2) {
            // Show failures from the view skip the state machine and go straight to the listener.
            reportError(error)
        }

        override fun onViewabilityAction(
            adView: AdView,
            actionEvent: ViewabilityActionEvent,
            error: TrackerError?
        ) {
            handleAction(actionEvent, error)
        }

        override fun onAdRestart(adView: AdView) {
            // A restart from the view runs the full refreshAd sequence, not just handleAdRestart.
            refreshAd()
        }

        override fun onShowPrivacySheet(
            adView: AdView,
            privacySheetParams: PrivacySheetParams
        ) {
            schedulePrivacySheet(privacySheetParams)
        }
    }
}
