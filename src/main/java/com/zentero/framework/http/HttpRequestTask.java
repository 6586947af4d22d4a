/*
 * Executes one Apache HTTP request on the calling thread, with retries, pausing, cancelling and
 * two timeouts, and reports each stage through ResponseHandler messages. performRequest waits
 * while paused, sends the start message, schedules the timers, then repeats connect and execute
 * until an attempt succeeds or one ends without a retry; gzip support is added to each attempt
 * through two interceptors. pauseLock is shared by pausing, cancelling and both timers, and
 * cancelled is set from other threads to end waits and the loop. The outcome goes into a
 * RequestResult, which run discards, so asynchronous callers depend on the messages alone.
 */
package com.zentero.framework.http;

import android.content.Context;

import com.zentero.framework.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

class HttpRequestTask implements Runnable {

    private static final String tag = "PPHttpRequest";
    /**
     * Stored as the status of a request that ended because it was cancelled, before or during the
     * attempts.
     */
    public static final int STATUS_CANCELLED = -1;
    private boolean paused;
    private boolean cancelled;
    private boolean finished;
    /**
     * Monitor for waitWhilePaused; resuming, cancel and the timeoutMs timer all call notifyAll on
     * it.
     */
    private Object pauseLock;
    private Context appContext;
    private boolean retryEnabled;
    private Timer overallTimer;
    private Timer timeoutTimer;
    /**
     * Set when performRequest starts, so a cancel that comes earlier has no thread to interrupt.
     */
    private Thread workerThread;
    private int timeoutMs;
    private HttpRequestBase request;
    private ResponseHandler listener;
    private RetryPolicy retryPolicy;
    private int overallTimeout;

    HttpRequestTask(Context context, HttpRequestBase request, ResponseHandler responseHandler,
            int timeoutMs, int retryCount, int retryInterval,
            boolean retryEnabled, int overallTimeout) {
        this.pauseLock = new Object();
        // Only the application context is kept, not the context passed in.
        this.appContext = context.getApplicationContext();
        this.request = request;
        this.listener = responseHandler;
        this.timeoutMs = timeoutMs;
        this.retryPolicy = new RetryPolicy(retryCount, retryInterval);
        this.retryEnabled = retryEnabled;
        this.overallTimeout = overallTimeout;
    }

    /**
     * Blocks while paused and not cancelled; interrupts are swallowed and the loop simply checks
     * again. Returns false once cancelled, so callers use it both as a pause point and as a cancel
     * check.
     */
    private boolean waitWhilePaused() {
        synchronized (this.pauseLock) {
            while (this.paused && !this.cancelled)
                try {
                    this.pauseLock.wait();
                } catch (InterruptedException ignored) {
                }
        }
        return !this.cancelled;
    }

    /**
     * Only resuming wakes waiters; pausing takes effect at the next waitWhilePaused call.
     */
    void setPaused(boolean paused) {
        synchronized (this.pauseLock) {
            this.paused = paused;
            if (!this.paused) {
                this.pauseLock.notifyAll();
            }
        }
    }

    boolean isDone() {
        return (this.finished) || (this.cancelled);
    }

    boolean isCancelled() {
        return this.cancelled;
    }

    boolean isPaused() {
        return this.paused;
    }

    /**
     * Sends the cancel message once, since a task already cancelled or finished returns early. The
     * flag is set before the interrupt and the notify so that woken threads see it.
     */
    void cancel() {
        if ((isCancelled()) || (isDone())) {
            return;
        }
        Logger.log(tag, "request is canceled");
        this.cancelled = true;
        this.listener.sendCancelMessage();
        if (this.workerThread != null) {
            this.workerThread.interrupt();
        }
        synchronized (this.pauseLock) {
            this.pauseLock.notifyAll();
        }
    }

    RequestResult performRequest() {
        workerThread = Thread.currentThread();
        RequestResult requestResult = new RequestResult();
        // Cancelled before starting: neither a start nor a finish message is sent.
        if (!waitWhilePaused()) {
            requestResult.statusCode = STATUS_CANCELLED;
            return requestResult;
        }

        this.listener.sendStartMessage();
        Logger.log(tag, "request is started");
        int errorCode = 0;

        boolean retry = false;

        Object responseBody = null;
        this.retryPolicy.reset();
        this.timeoutTimer = new Timer();
        // Fires after timeoutMs unless a response arrives first (see the cancel below). It reports
        // code 3 and marks the task cancelled, waking a paused worker, but does not interrupt.
        this.timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isDone()) {
                    listener.sendFailedMessage(3);
                    cancelled = true;
                    synchronized (pauseLock) {
                        pauseLock.notifyAll();
                    }
                }
            }
        }, this.timeoutMs);
        // Zero or a negative value means no overall limit. Unlike the first timer, this one
        // interrupts the worker.
        if (overallTimeout > 0) {
            this.overallTimer = new Timer();
            this.overallTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isDone()) {
                        listener.sendFailedMessage(3);
                        cancelled = true;
                        if (workerThread != null) {
                            workerThread.interrupt();
                        }
                    }
                }

            }, overallTimeout);
        }
        // retry is set at the top of each pass; every branch that should end the loop clears it,
        // and a success ends it through the break in finally.
        do {
            retry = true;
            HttpConnection httpConnection = null;
            try {
                httpConnection = new HttpConnection(this.appContext,
                        this.request.getURI().toString(),
                        this.timeoutMs);
                httpConnection
                        .addRequestInterceptor(new AcceptEncodingInterceptor());
                httpConnection
                        .addResponseInterceptor(new GzipResponseInterceptor());
                // No network gives code 7 without retrying; a null response below also gives 7.
                if (!NetworkUtil.isNetworkAvailable(this.appContext)) {
                    errorCode = 7;
                    retry = false;
                } else {
                    HttpResponse httpResponse = httpConnection
                            .execute(this.request);
                    if (httpResponse == null) {
                        retry = false;
                        errorCode = 7;
                    } else {
                        // The timeoutMs timer is stopped at the first response, so it only limits
                        // the wait until a response arrives.
                        this.timeoutTimer.cancel();
                        // Pausing after the response delays reading the body. If cancelled here,
                        // the loop breaks with retry still true and no body, so finally sends
                        // nothing and the method returns STATUS_CANCELLED.
                        if (!waitWhilePaused()) {
                            break;
                        }
                        StatusLine statusLine = httpResponse.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        Logger.log(tag, "request status code " + statusCode);
                        // Only 200 and 206 are read; any other status gives code 8 without
                        // retrying.
                        if ((statusCode == HttpStatus.SC_OK)
                                || (statusCode == HttpStatus.SC_PARTIAL_CONTENT)) {
                            Header[] headers = httpResponse
                                    .getAllHeaders();

                            HttpEntity entity = httpResponse.getEntity();
                            if (entity != null) {
                                requestResult.headers = headers;
                                responseBody = this.listener
                                        .processResponse(headers, entity);
                            }
                            // A missing entity or a null result from processResponse also gives
                            // code 8.
                            if (responseBody == null) {
                                errorCode = 8;
                                retry = false;
                            } else {
                                this.listener.sendSuccessMessage(headers,
                                        responseBody);
                            }
                        } else {
                            errorCode = 8;
                            retry = false;
                        }
                    }
                }
            } catch (Exception e) {
                // RetryPolicy decides the error code and whether to try again. A task cancelled
                // meanwhile is not tried again.
                RetryPolicy.ResponseHandlerError errorInfo = this.retryPolicy.checkRetry(e);
                errorCode = errorInfo.errorCode;
                retry = (errorInfo.retry) && (waitWhilePaused());
                if (retry) {
                    this.listener.sendRetryMessage(errorInfo.retryCount, e);
                }
            } catch (OutOfMemoryError e) {
                errorCode = 5;
                retry = false;
            } finally {
                // Each attempt uses its own connection, shut down here whatever happened in the
                // attempt.
                if (httpConnection != null)
                    httpConnection.shutdown();
                // After a success retry is still true and the body is set, so the loop ends here
                // with code 1; a RequestResult with status 1 thus carries the body.
                if ((retry) && (responseBody != null)) {
                    errorCode = 1;
                    break;
                }
                // A failure message is sent only when no attempt follows and the task was not
                // cancelled, so a timeout that already reported code 3 is not followed by a second
                // failure message.
                if ((!retry) && (waitWhilePaused()))
                    this.listener.sendFailedMessage(errorCode);
            }
        } while (retry);

        // Both timers bound the request with all its retries, and end with it.
        this.timeoutTimer.cancel();
        if (this.overallTimer != null) {
            this.overallTimer.cancel();
        }

        // Cancelled during the attempts: finished stays false and no finish message is sent.
        if (!waitWhilePaused()) {
            requestResult.statusCode = STATUS_CANCELLED;
            return requestResult;
        }
        // finished is set before the finish message is sent, so isDone is already true by then.
        this.finished = true;
        this.listener.sendFinishMessage();
        Logger.log(tag, "request is finished");
        requestResult.statusCode = errorCode;
        requestResult.body = responseBody;
        return requestResult;
    }

    /**
     * Any exception is logged and dropped so that it does not end the pool thread running this
     * task.
     */
    @Override
    public void run() {
        try {
            performRequest();
        } catch (Exception e) {
            Logger.e(tag, "unknow exception", e);
        }
    }

    /**
     * headers is set only for a 200 or 206 response with an entity; body holds the processed
     * response only when one was produced.
     */
    static class RequestResult {
        int statusCode;
        Header[] headers;
        Object body;
    }

    /**
     * Wraps the entity when any element of its Content-Encoding header is gzip, compared without
     * regard to case, so readers of the content get decompressed bytes.
     */
    private class GzipResponseInterceptor implements HttpResponseInterceptor {
        private static final String GZIP = "gzip";

        public void process(HttpResponse httpResponse, HttpContext httpContext) {
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity == null)
                return;
            Header header = httpEntity.getContentEncoding();
            if (header == null)
                return;
            HeaderElement[] headerElements = header.getElements();
            for (HeaderElement headerElement : headerElements) {
                if (headerElement.getName().equalsIgnoreCase(GZIP)) {
                    httpResponse.setEntity(new GzipEntity(httpEntity));
                    return;
                }
            }
        }

        private class GzipEntity extends HttpEntityWrapper {
            public GzipEntity(HttpEntity httpEntity) {
                super(httpEntity);
            }

            @Override
            public InputStream getContent() throws IOException {
                return new GZIPInputStream(this.wrappedEntity
                        .getContent());
            }

            @Override
            public long getContentLength() {
                // Returns -1, which HttpEntity uses for an unknown length, since the decompressed
                // size is not known in advance.
                return -1L;
            }
        }
    }

    /**
     * Adds Accept-Encoding: gzip only when the request has no such header, so a caller's own value
     * is kept.
     */
    private class AcceptEncodingInterceptor implements
            HttpRequestInterceptor {
        public static final String HEADER_NAME = "Accept-Encoding";
        public static final String VALUE = "gzip";

        public void process(HttpRequest httpRequest, HttpContext httpContext) {
            if (!httpRequest.containsHeader(HEADER_NAME))
                httpRequest.addHeader(HEADER_NAME, VALUE);
        }
    }
}
