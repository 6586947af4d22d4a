/*
 * Counts retries across the attempts of one request and decides, for each failure, whether to
 * sleep and try again; reset clears the count. The counter is instance state, so one policy serves
 * one request at a time.
 */
package com.zentero.framework.http;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Decides after a failure whether a request is tried again, and with which error code.
 */
class RetryPolicy {

    private final int retryCount;
    private final int retryInterval;
    private int retries;

    RetryPolicy(int retryCount, int retryInterval) {
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
    }

    void reset() {
        retries = 0;
    }

    /**
     * An I/O failure is retried, after retryInterval ms, while fewer than retryCount retries were
     * made and the thread is not interrupted: code 3 for a timeout, 7 otherwise. Any other
     * exception gives 8 and no retry.
     */
    ResponseHandlerError checkRetry(Exception e) {
        ResponseHandlerError error = new ResponseHandlerError();
        if (e instanceof IOException) {
            error.errorCode = e instanceof InterruptedIOException ? 3 : 7;
            // With retryCount 2, the first two IOExceptions sleep and come back with retry set and
            // retryCount 1, then 2; the third gives code 7, or 3 for a timeout, with retry false.
            if (retries < retryCount && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(retryInterval);
                    retries++;
                    error.retry = true;
                } catch (InterruptedException interrupted) {
                    // An interrupt during the sleep ends retrying and restores the interrupt flag
                    // so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            error.errorCode = 8;
        }
        error.retryCount = retries;
        return error;
    }

    static class ResponseHandlerError {
        int errorCode;
        boolean retry;
        int retryCount;
    }
}
