/*
 * Task whose execute calls HtmlRenderer.reset on the stored renderer. run passes the task to
 * TaskDispatcher, and onError forwards throwables to ErrorReporter along with the task.
 */
package io.bidmachine.rendering.internal.adform.html;

import io.bidmachine.rendering.internal.ErrorReporter;
import io.bidmachine.rendering.internal.ExceptionTask;
import io.bidmachine.util.TaskDispatcher;

public final class HtmlResetTask implements ExceptionTask {

    public HtmlResetTask(HtmlRenderer adForm) {
        this.target = adForm;
    }

    public final HtmlRenderer target;

    @Override
    public final void execute() {
        HtmlRenderer.reset(target);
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
