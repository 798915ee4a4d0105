/*
 * Base video player that wraps the abstract do* hooks a subclass implements, catches their
 * exceptions, and turns state changes into PlayerEventListener callbacks. play and restart go
 * through startPlayback and applyState. When the backend reports ready, these seek and start at
 * once. Otherwise they begin buffering, reopen the stored source and prepare, and the subclass's
 * later onPrepared call performs the pending start. A progress tracker, created with a delay of
 * 16, polls the position to emit seek and quartile events. The finished flag makes most
 * notifications return early, so after completion or failure only restart, which clears it, lets
 * events flow again.
 */
package io.bidmachine.rendering.internal.adform.video.player;

import android.net.Uri;

import io.bidmachine.rendering.internal.ErrorReporter;
import io.bidmachine.rendering.internal.ExceptionTask;
import io.bidmachine.rendering.model.AdError2;
import io.bidmachine.rendering.utils.ProgressTimer;
import io.bidmachine.util.TaskDispatcher;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractVideoPlayer implements Player {

    // ===============================
    // Public API
    // ===============================

    @Override
    public void prepare() {
        // Preparation errors always go to onError2 through notifyError, whatever the playing
        // state, and do not mark playback finished.
        try {
            prepareSource();
        } catch (Exception e) {
            reportPrepareError(e);
        }
    }

    @Override
    public void setSource(Uri sourceUri) {
        try {
            openSource(sourceUri);
            // The URI is stored only after openSource succeeds. On an exception the previous URI
            // is kept and the error is dropped, and applyState later reopens whichever URI is
            // stored.
            this.sourceUri = sourceUri;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setListener(PlayerEventListener pl) {
        // A null listener, as set by destroy, turns every notify method into a no-op.
        listener = pl;
    }

    @Override
    public void play() {
        try {
            // Nothing in this class sets playing back to false, so after the first play, errors
            // raised in applyState are reported as onFailure rather than onError2.
            playing = true;
            // After completion, the duration is passed as the target, so applyState seeks to the
            // end instead of rewinding. Before completion null is passed and the saved position is
            // kept.
            startPlayback(finished.get() ? getDuration() : null);
        } catch (Exception e) {
            // Reaches onFailure, then onStop through notifyComplete, and sets finished, so later
            // events are suppressed until restart.
            reportPlayError(e);
        }
    }

    @Override
    public void restart() {
        try {
            // finished is cleared first so the following notifications are no longer suppressed.
            // Resetting the ticks lets the quartile events fire again from the start.
            finished.set(false);
            progressTicker.resetTicks();
            // Rewinds to 0. restart does not set playing, so without an earlier play, applyState
            // errors still go to onError2.
            startPlayback(0L);
        } catch (Exception e) {
            reportPlayError(e);
        }
    }

    @Override
    public void pause() {
        try {
            // Clearing seekPending keeps a later onPrepared from starting the playback this pause
            // overrides.
            seekPending.set(false);
            stopPlayback();
            // The saved position is where the next onPrepared-driven start seeks to. If doStop or
            // the read throws, the old position stays.
            position = readCurrentPosition();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void resumeIfNeeded() {
        // Only while play has been requested and playback is not finished, this stops, seeks to
        // getDuration() and emits onPause. It does not set finished.
        if (playing && !finished.get()) {
            pause();
            seekTo(getDuration());
            notifyPause();
        }
    }

    @Override
    public void destroy() {
        listener = null;
        releaseTicker();
    }

    public void seekTo(long timeMs) {
        // Seek errors are dropped and no event is sent here, because onSeek comes only from the
        // progress tracker.
        try {
            seekInternal(timeMs);
        } catch (Exception ignored) {
        }
    }

    public void setVolume(float value) {
        try {
            // Goes straight to doSetVolume. Mute state and onVolumeChanged are updated only
            // through applyVolume, not here.
            applyVolumeChange(value);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void unmute(Integer vol) {
        // vol is ignored; the volume is set to full 1.0.
        setVolume(1.0f);

    }

    @Override
    public void mute(Integer vol) {
        // vol is ignored; the volume is set to 0.
        setVolume(0f);
    }

    @Override
    public float getVolume() {
        try {
            return readVolume();
        } catch (Exception ignored) {
        }
        // 0.0f is also what a failed backend read returns.
        return 0.0f;
    }

    @Override
    public long getDuration() {
        // Stays -1 until onPrepared reads a duration successfully. checkQuartiles skips
        // non-positive values, so no quartile events fire before then.
        return duration;
    }

    // ===============================
    // Lifecycle callbacks for subclass
    // ===============================

    protected void onPrepared() {
        updateDuration();
        // Consumes a start that play or restart requested while the backend was not ready.
        // Example: play on an unready player buffers and prepares, and this call then seeks to
        // position (0 after restart) and calls doStart. compareAndSet limits this to one start per
        // pending request.
        if (seekPending.compareAndSet(true, false)) {
            applyState(true, position);
        }
        notifyBufferEnd();
    }

    protected void onPlaybackStarted() {
        doStart();
    }

    // ===============================
    // Unified error flow
    // ===============================

    protected void reportPrepareError(Throwable e) {
        notifyError(AdError2.fromThrowable(e));
    }

    protected void reportPlayError(Throwable e) {
        notifyFailure(AdError2.fromThrowable(e));
    }

    protected void reportError(Throwable e) {
        dispatchError(AdError2.fromThrowable(e));
    }

    protected void dispatchError(AdError2 error) {
        // The route depends only on whether play has ever been called: onFailure, which also
        // finishes playback, if it has, and onError2 otherwise.
        if (playing) {
            notifyFailure(error);
        } else {
            notifyError(error);
        }
    }

    // ===============================
    // State processing
    // ===============================

    private void applyState(boolean play, Long pos) {
        // play true means the backend is ready: seek to pos when one is given, then doStart.
        // Otherwise buffer, reopen the stored source and prepare, leaving the start to onPrepared.
        try {
            // A null pos keeps the saved position. A given one becomes the position that
            // onPrepared will seek to.
            if (pos != null) {
                position = pos;
            }

            if (play) {
                if (pos != null) {
                    seekTo(pos);
                }
                onPlaybackStarted();
            } else {
                startBuffering();
                // With no URI ever stored, only prepare runs.
                Uri sourceUri = this.sourceUri;
                if (sourceUri != null) {
                    openSource(sourceUri);
                }
                prepareSource();
            }
        } catch (Exception e) {
            // Any step's exception ends here, including a failed openSource, which setSource would
            // have swallowed.
            reportError(e);
        }
    }

    // ===============================
    // Player readiness logic
    // ===============================

    protected void startBuffering() {
        doStartBuffering();
    }

    private void startPlayback(Long pos) {
        // Marks a start as pending so that, if the backend is not ready, onPrepared can finish it.
        // On the ready path the flag stays set until pause or the next onPrepared clears it.
        seekPending.set(true);
        applyState(safeIsReady(), pos);
    }

    public Long currentPosition() {
        try {
            return readCurrentPosition();
        } catch (Exception ignored) {

        }
        // null means the read failed. The tracker then skips the quartile check, and notifySeek
        // ignores the value.
        return null;
    }

    public boolean safeIsReady() {
        try {
            return isReady();
        } catch (Exception ignored) {

        }
        // A throwing readiness check counts as not ready, sending applyState down the
        // buffer-and-prepare path.
        return false;
    }

    public boolean safeIsPlaying() {
        try {
            return isPlayingNow();
        } catch (Exception ignored) {

        }
        // false on error, so that poll skips the quartile check.
        return false;
    }

    protected boolean isReady() {
        return doIsReady();
    }

    protected boolean isPlayingNow() {
        return doIsPlaying();
    }

    protected long readDuration() {
        return doReadDuration();
    }

    protected float readVolume() {
        return doGetVolume();
    }

    protected void checkMute(float value) {
        // Reports mute transitions through onBufferingChanged: true on the change to 0, and false
        // on the change back to any nonzero value. Example: 0.5, 0, 0, 1 gives one true, then one
        // false. muted still changes while finished, though the event is dropped.
        if (value == 0.0f && !muted) {
            muted = true;
            notifyBuffering(true);
        } else if (value != 0.0f && muted) {
            muted = false;
            notifyBuffering(false);
        }
    }

    protected long readCurrentPosition() {
        return doGetPosition();
    }

    protected void openSource(Uri sourceUri) throws IOException {
        doOpenSource(sourceUri);
    }

    protected void seekInternal(long timeMs) {
        doSeek(timeMs);
    }

    protected void stopPlayback() {
        doStop();
    }

    protected void applyVolumeChange(float value) {
        doSetVolume(value);
    }

    protected void releaseResources() {
        // Emits onPause unless finished, then stops polling. No backend hook is called.
        notifyPause();
        releaseTicker();
    }

    protected void prepareSource() {
        doPrepare();
    }

    protected void applyVolume(float volume) {
        // Mute state is updated first, so a listener sees onBufferingChanged before
        // onVolumeChanged.
        checkMute(volume);
        notifyVolumeChanged(volume);
    }

    protected void startProgressTicker() {
        // A finished player does not restart polling; restart clears finished first.
        if (finished.get()) return;
        progressTicker.startTicker();
    }

    protected void releaseTicker() {
        progressTicker.stopTicker();
    }

    /**
     * Hooks for the concrete backend. The public methods above call them inside try blocks and
     * turn their exceptions into error events or drop them.
     */
    protected abstract void doOpenSource(Uri uri) throws IOException;

    protected abstract void doStart();

    protected abstract void doStop();

    protected abstract void doPrepare();

    protected abstract void doStartBuffering();

    protected abstract boolean doIsReady();

    protected abstract boolean doIsPlaying();

    protected abstract void doSeek(long position);

    protected abstract void doSetVolume(float value);

    protected abstract float doGetVolume();

    protected abstract long doGetPosition();

    protected abstract long doReadDuration();

    // ===============================
    // Player event notifications
    // ===============================

    protected void notifyFirstFrame() {
        // Sends onBufferEnd unless finished. startProgress calls it right before polling begins.
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onBufferEnd(this);
        }
    }

    protected void notifyMidpoint() {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onMidpoint(this);
        }
    }

    protected void notifyComplete() {
        // compareAndSet makes onStop fire at most once until restart clears finished.
        if (!finished.compareAndSet(false, true)) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onStop(this);
        }
    }

    protected void notifyStart() {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onStart(this);
        }
    }

    protected void notifyError(AdError2 error) {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onError2(this, error);
        }
    }

    protected void notifySeek(Long pos) {
        // Skips null and unchanged positions. lastPosition is updated even while finished.
        // Example: reads of 500, 500 and 516 emit onSeek for 500 and 516 only.
        if (pos == null || lastPosition.getAndSet(pos) == pos) return;
        if (!finished.get()) {
            PlayerEventListener listener = getListener();
            if (listener != null) {
                listener.onSeek(this, pos);
            }
        }
    }

    protected void notifyFailure(AdError2 error) {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onFailure(this, error);
        }
        // onStop follows onFailure, and the finished flag then blocks later events.
        notifyComplete();
    }

    protected void notifyBuffering(boolean isBuffering) {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onBufferingChanged(this, isBuffering);
        }
    }

    // Delivered only once per player instance.
    protected void notifyBufferEnd() {
        // Unlike the other notifications, this one ignores finished, and restart does not reset
        // startNotified.
        if (!startNotified.compareAndSet(false, true)) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    protected void notifyFirstQuartile() {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onFirstQuartile(this);
        }
    }

    protected void notifyThirdQuartile() {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onThirdQuartile(this);
        }
    }

    protected void notifyVolumeChanged(float value) {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onVolumeChanged(this, value);
        }
    }

    // Progress Tracker

    private class ProgressTracker implements ExceptionTask {

        public ProgressTracker(int updateMs) {
            this.updateMs = updateMs;
        }

        /**
         * Delay passed to ProgressTimer.postDelayed between polls; the player creates the tracker
         * with 16.
         */
        private final int updateMs;

        /**
         * Checked at each execute, so a poll that is already dispatched after stopTicker returns
         * without reposting.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Index of the next milestone: 0 start, 1 first quartile, 2 midpoint, 3 third quartile, 4
         * complete. Values above 4 fire nothing but still advance.
         */
        private final AtomicInteger tick = new AtomicInteger(0);

        @Override
        public void execute() {
            if (!running.get()) return;
            // Quartiles are checked only while the backend reports playing, but a seek event is
            // attempted on every poll.
            if (safeIsPlaying()) {
                checkQuartiles();
            }
            notifySeek(currentPosition());
            // Reposting itself forms the polling loop until stopTicker.
            ProgressTimer.postDelayed(this, updateMs);
        }

        // Fires the next event once playback passes the next 25% step.
        private void checkQuartiles() {
            Long pos = currentPosition();
            if (pos == null) {
                return;
            }
            long dur = getDuration();
            if ((dur <= 0)) {
                return;
            }
            // Example with dur 20000: pos 4900 gives progress 24.5, which is above 25 × 1 − 1 =
            // 24, so at tick 1 onFirstQuartile fires. One milestone is handled per call, so a jump
            // to 80% emits start, first quartile, midpoint and third quartile on four successive
            // polls.
            float progress = (pos * 100f) / dur;
            int t = tick.get();
            float projection = t * 25f;
            // With the one-point margin, at tick 0 the threshold is −1, so start fires on the
            // first playing poll at any position.
            if (progress > projection - 1) {
                switch (t) {
                    case 0:
                        notifyStart();
                        break;
                    case 1:
                        notifyFirstQuartile();
                        break;
                    case 2:
                        notifyMidpoint();
                        break;
                    case 3:
                        notifyThirdQuartile();
                        break;
                    case 4:
                        // With no break, control falls into default, which does nothing more; tick
                        // still advances past 4.
                        AbstractVideoPlayer.this.notifyComplete();
                    default:
                        break;
                }
                tick.incrementAndGet();
            }
        }

        private void resetTicks() {
            tick.set(0);
        }

        private void startTicker() {
            // stopTicker runs first, so running is reset and ProgressTimer.cancel is applied to
            // this task before it is posted again.
            stopTicker();
            running.set(true);
            ProgressTimer.post(this);
        }

        private void stopTicker() {
            running.set(false);
            ProgressTimer.cancel(this);
        }

        @Override
        public void onError(Throwable t) {
            ErrorReporter.report(this, t);
        }

        @Override
        public void run() {
            TaskDispatcher.dispatch(this);
        }

    }

    private void updateDuration() {
        try {
            // A failed read leaves the previous value, which is -1 if none was read.
            duration = readDuration();
        } catch (Exception ignored) {
        }
    }

    protected void startProgress() {
        // Emits onBufferEnd, then starts polling; both are skipped once finished.
        notifyFirstFrame();
        startProgressTicker();
    }

    protected void notifyPause() {
        if (finished.get()) return;
        PlayerEventListener listener = getListener();
        if (listener != null) {
            listener.onPause(this);
        }
    }

    /**
     * Last URI that opened successfully; applyState reopens it before each prepare.
     */
    private Uri sourceUri;

    private final ProgressTracker progressTicker = new ProgressTracker(16);

    /**
     * Set only by play. It decides whether dispatchError reports onFailure or onError2.
     */
    private volatile boolean playing = false;
    /**
     * Last mute state seen by checkMute, so only transitions are reported.
     */
    private volatile boolean muted = false;

    private long duration = -1L;

    /**
     * Last known position, set by pause and by applyState when given a position. onPrepared seeks
     * to it.
     */
    private long position;

    private final AtomicBoolean startNotified = new AtomicBoolean(false);
    private final AtomicBoolean seekPending = new AtomicBoolean(false);
    /**
     * Set by notifyComplete and cleared by restart. While set, most notify methods return early.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Starts at -1, so the first position read that differs from -1 is reported.
     */
    private final AtomicLong lastPosition = new AtomicLong(-1);

    private PlayerEventListener listener;

    private PlayerEventListener getListener() {
        return listener;
    }

}
