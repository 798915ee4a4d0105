/*
 * Task whose execute calls complete() on the stored VideoAdForm. run submits it to TaskDispatcher,
 * and onError forwards any throwable together with the task to ErrorReporter.
 */
package io.bidmachine.rendering.internal.adform.video;

import io.bidmachine.rendering.internal.ErrorReporter;
import io.bidmachine.rendering.internal.ExceptionTask;
import io.bidmachine.util.TaskDispatcher;

public final class VideoPauseTask implements ExceptionTask {

    /**
     * adForm is stored unchecked and called as is.
     */
    public VideoPauseTask(VideoAdForm adForm) {
        this.target = adForm;
    }

    public final VideoAdForm target;

    @Override
    public final void execute() {
        target.complete();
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
