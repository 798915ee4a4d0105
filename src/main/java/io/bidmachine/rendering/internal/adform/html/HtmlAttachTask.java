/*
 * Wraps one attach call as a dispatchable task. run hands the task to TaskDispatcher. execute
 * calls HtmlRenderer.attach with the renderer and container fixed at construction. Any Throwable
 * given to onError goes to ErrorReporter together with the task itself.
 */
package io.bidmachine.rendering.internal.adform.html;

import android.view.ViewGroup;

import io.bidmachine.rendering.internal.ErrorReporter;
import io.bidmachine.rendering.internal.ExceptionTask;
import io.bidmachine.util.TaskDispatcher;

public final class HtmlAttachTask implements ExceptionTask {

    public HtmlAttachTask(HtmlRenderer adForm, ViewGroup parentLayout) {
        this.target = adForm;
        this.container = parentLayout;
    }

    public final HtmlRenderer target;
    public final ViewGroup container;

    @Override
    public final void execute() {
        HtmlRenderer.attach(target, container);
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
