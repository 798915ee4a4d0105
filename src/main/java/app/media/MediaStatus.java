/*
 * Read-only view of a media item's playback state, including a numeric state and priority, plus a
 * listener interface for its events.
 */
package app.media;

public interface MediaStatus {
    boolean isLoading();

    boolean isReady();

    boolean isEnabled();

    boolean isPaused();

    boolean isFinished();

    int getState();

    int getPriority();

    boolean isMuted();

    /**
     * Each callback receives the MediaStatus that raised it, so one listener can serve several
     * items. The callbacks cover start and stop (optionally with a code), pause and resume,
     * errors, progress, buffering, ranges, time and completion.
     */
    interface MediaStatusListener {
        void onStart(MediaStatus mediaStatus);

        void onStop(MediaStatus mediaStatus);

        void onStopWithCode(MediaStatus mediaStatus, int code);

        void onPause(MediaStatus mediaStatus);

        void onResume(MediaStatus mediaStatus);

        void onError(MediaStatus mediaStatus, com.bykv.vk.openvk.sg.sg.sg.qvw.D error);

        void onChange(MediaStatus mediaStatus, boolean changed);

        void onProgress(MediaStatus mediaStatus, int progress);

        void onBuffer(MediaStatus mediaStatus, int first, int second);

        void onRange(MediaStatus mediaStatus, int first, int second, int third);

        void onTime(MediaStatus mediaStatus, long time);

        void onTimeRange(MediaStatus mediaStatus, long start, long end);

        void onComplete(MediaStatus mediaStatus);
    }
}
