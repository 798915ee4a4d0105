// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley.toolbox;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Listener and error listener of a request whose result a thread waits for with get(). Results are
 * delivered on the main thread, so get() must be called off the main thread.
 */
public class RequestFuture<T> implements Response.Listener<T>, Response.ErrorListener {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;
    private volatile VolleyError error;

    private RequestFuture() {
    }

    public static <E> RequestFuture<E> newFuture() {
        return new RequestFuture<>();
    }

    /** The response; an ExecutionException wrapping the VolleyError on failure. */
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    public void onResponse(T response) {
        if (done.getCount() > 0) {
            result = response;
            done.countDown();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (done.getCount() > 0) {
            error = volleyError;
            done.countDown();
        }
    }
}
