// Stand-in for Volley (the app's forked Volley), used here because Volley isn't on Maven Central.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs requests over HttpURLConnection on a small pool of daemon threads and delivers results on
 * the main thread. When the system property volley.baseUrl is set (e.g. http://127.0.0.1:18080),
 * the scheme, host and port of every request URL are replaced by it (path and query kept), and the
 * original host goes along in the X-Forwarded-Host / X-Forwarded-Proto headers.
 */
public class RequestQueue {
    private static final String TAG = "Volley";
    private static final String BASE_URL_PROPERTY = "volley.baseUrl";

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int threadPriority = Thread.NORM_PRIORITY;

    public RequestQueue(RequestQueueConfig config) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(Math.max(1, config.threadPoolSize), r -> {
            Thread t = new Thread(r, "Volley-NetworkDispatcher-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Unlike Volley, which holds requests until start() and checks its cache first, this stub
     * sends each request straight to its pool, with no start call needed.
     */
    public <T> Request<T> add(Request<T> request) {
        executor.execute(() -> {
            Thread.currentThread().setPriority(threadPriority);
            dispatch(request);
        });
        return request;
    }

    public void setThreadPriority(ThreadPriorityEnum priority) {
        threadPriority = priority.javaPriority;
    }

    private <T> void dispatch(Request<T> request) {
        String bizName = request.getBizName();
        RequestIntercepter monitor = VolleySingleton.intercepter;
        boolean watched = false;
        if (monitor != null) {
            try {
                watched = monitor.isRequestOnIntercept(request.url, bizName);
            } catch (RuntimeException e) {
                Log.w(TAG, "RequestIntercepter failed", e);
            }
        }
        String code = request.getRequestUUID();
        if (watched) {
            notifyMonitor(() -> monitor.networkOnStart(request.url, bizName, code));
        }
        NetworkResponse response = null;
        VolleyError error = null;
        T result = null;
        try {
            response = performWithRetries(request);
            // Volley splits non-2xx replies into ClientError, AuthFailureError (401 and 403, which
            // it retries) and ServerError; this stub raises ServerError for every one of them and
            // does not retry.
            if (response.statusCode < 200 || response.statusCode > 299) {
                throw new ServerError(response);
            }
            result = request.parseNetworkResponse(response).result;
        } catch (VolleyError e) {
            error = e;
        } catch (RuntimeException e) {
            error = new VolleyError(e);
        }
        if (watched) {
            int httpCode = response != null ? response.statusCode : 0;
            VolleyError failure = error;
            notifyMonitor(failure == null
                    ? () -> monitor.networkOnSuccess(request.url, bizName, httpCode, code)
                    : () -> monitor.networkOnFail(request.url, bizName, String.valueOf(failure), httpCode, code));
        }
        if (error != null) {
            Log.w(TAG, request + " failed: " + error);
        }
        VolleyError finalError = error;
        T finalResult = result;
        mainHandler.post(() -> {
            if (finalError != null) {
                request.deliverError(finalError);
            } else {
                request.deliverResponse(finalResult);
            }
        });
    }

    private static void notifyMonitor(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            Log.w(TAG, "RequestIntercepter failed", e);
        }
    }

    private static NetworkResponse performWithRetries(Request<?> request) throws VolleyError {
        byte[] body = request.method == Request.Method.POST ? request.body() : null;
        while (true) {
            int timeoutMs = request.retryPolicy.getCurrentTimeout();
            try {
                return performOnce(request.method, request.url, body, timeoutMs);
            } catch (SocketTimeoutException e) {
                request.retryPolicy.retry(new TimeoutError(e));
            } catch (IOException e) {
                // Volley reports a failure with no reply as NoConnectionError; here any I/O
                // failure other than a timeout becomes a plain VolleyError at once.
                throw new VolleyError(e);
            }
        }
    }

    private static NetworkResponse performOnce(int method, String url, byte[] body, int timeoutMs) throws IOException {
        String target = route(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            if (!target.equals(url)) {
                int schemeEnd = url.indexOf("://");
                connection.setRequestProperty("X-Forwarded-Proto", url.substring(0, schemeEnd));
                connection.setRequestProperty("X-Forwarded-Host", url.substring(schemeEnd + 3, authorityEnd(url, schemeEnd + 3)));
            }
            if (method == Request.Method.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (body != null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                try (OutputStream out = connection.getOutputStream()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            if (status == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new NetworkResponse(status, readAll(in), headers);
        } finally {
            connection.disconnect();
        }
    }

    /** Replaces scheme://host:port of the URL by the volley.baseUrl property, if set. */
    private static String route(String url) {
        String base = System.getProperty(BASE_URL_PROPERTY);
        int schemeEnd = url.indexOf("://");
        if (base == null || base.trim().isEmpty() || schemeEnd < 0) {
            return url;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String rest = url.substring(authorityEnd(url, schemeEnd + 3));
        return base + (rest.startsWith("/") ? rest : "/" + rest);
    }

    private static int authorityEnd(String url, int start) {
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return end;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
