/*
 * Wraps a countdown timer view as an ad form. load reports readiness at once, and start reads its
 * value as a whole-number duration and runs the timer. When the countdown finishes, completion is
 * signalled through the event callback. Pause and resume are passed to both the view and the base
 * form: the view is paused before the base form and resumed after it.
 */
package io.bidmachine.rendering.internal.adform.countdown

import android.content.Context
import android.view.View
import io.bidmachine.rendering.internal.StringHasher
import io.bidmachine.rendering.internal.adform.AdForm
import io.bidmachine.rendering.internal.adform.AdformPlayerListener
import io.bidmachine.rendering.internal.detector.brokencreative.BrokenCreativeDetector
import io.bidmachine.rendering.internal.event.EventCallback
import io.bidmachine.rendering.internal.view.CountdownView
import io.bidmachine.rendering.model.AdElementParams
import io.bidmachine.rendering.utils.RandomUtils
import io.bidmachine.rendering.MediaSourceLoader

internal class CountdownAdForm(
    context: Context,
    assetsHolder: Any,
    repository: MediaSourceLoader,
    adElementParams: AdElementParams,
    adFormListener: AdformPlayerListener,
    eventCallback: EventCallback,
    brokenCreativeDetector: BrokenCreativeDetector?
) : AdForm(
    context,
    assetsHolder,
    repository,
    adElementParams,
    adFormListener,
    eventCallback,
    brokenCreativeDetector
) {

    /**
     * The finish listener is attached once, at construction, so a countdown that finishes reaches
     * the callback whenever it was started.
     */
    private val countdownView = CountdownView(context).also { it.setListener(FinishListener()) }

    override fun getView(): View = countdownView

    override fun release() = countdownView.stop()

    // The value carries the countdown duration to start with
    override fun start(value: String) {
        val time = RandomUtils.parseInteger(value)
        // If parsing yields null, the view is neither given a duration nor started, and the
        // failure is only logged.
        if (time != null) {
            countdownView.setDuration(time.toInt())
            countdownView.start()
        } else {
            StringHasher.log("Can't obtain time to start")
        }
    }

    /**
     * No work is done here, so the form tells its listener it is ready immediately.
     */
    override fun load() = getListener().onReady(this)

    override fun pause() {
        countdownView.pause()
        super.pause()
    }

    override fun resume() {
        super.resume()
        countdownView.resume()
    }

    private inner class FinishListener : CountdownView.Listener {
        override fun onFinished() {
            getCallback().complete()
        }
    }

}
