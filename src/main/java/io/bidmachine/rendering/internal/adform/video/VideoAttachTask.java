/*
 * Task whose execute calls onAddedToContainer on the stored VideoAdForm with the stored ViewGroup.
 * run submits the task to TaskDispatcher, and onError reports any throwable with the task to
 * ErrorReporter. Both fields are public and final, so the form and container pair is fixed when
 * the task is built.
 */
package io.bidmachine.rendering.internal.adform.video;

import android.view.ViewGroup;

import io.bidmachine.rendering.internal.ErrorReporter;
import io.bidmachine.rendering.internal.ExceptionTask;
import io.bidmachine.util.TaskDispatcher;

public final class VideoAttachTask implements ExceptionTask {

    /**
     * Both arguments are stored unchecked and passed together to the form's onAddedToContainer.
     */
    public VideoAttachTask(VideoAdForm adForm, ViewGroup parentLayout) {
        this.target = adForm;
        this.container = parentLayout;
    }

    public final VideoAdForm target;
    public final ViewGroup container;

    @Override
    public final void execute() {
        target.onAddedToContainer(container);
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
