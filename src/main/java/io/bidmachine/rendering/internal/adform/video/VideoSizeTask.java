/*
 * Task whose execute calls mute on the stored VideoAdForm with the boxed Integer captured at
 * construction. run submits it to TaskDispatcher, and onError forwards throwables with the task to
 * ErrorReporter.
 */
package io.bidmachine.rendering.internal.adform.video;

import io.bidmachine.rendering.internal.ErrorReporter;
import io.bidmachine.rendering.internal.ExceptionTask;
import io.bidmachine.util.TaskDispatcher;

public final class VideoSizeTask implements ExceptionTask {

    public VideoSizeTask(VideoAdForm adForm, Integer size) {
        this.target = adForm;
        this.value = size;
    }

    public final VideoAdForm target;
    public final Integer value;


    @Override
    public final void execute() {
        target.mute(value);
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
