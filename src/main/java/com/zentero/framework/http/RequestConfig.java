/*
 * Holds the retry and time-limit values that BaseHttpClient reads directly when it builds a task.
 * These values are final; only the async flag can change after construction.
 */
package com.zentero.framework.http;

/**
 * Per-request settings of retries and the overall time limit (0 for none).
 */
public class RequestConfig {

    final int retryCount;
    final int retryInterval;
    final boolean retryEnabled;
    final int overallTimeout;
    private boolean isAsyncRequest;

    public RequestConfig() {
        // Defaults: up to 2 retries, 1000 ms apart, retrying on, and no overall limit.
        this(2, 1000, true, 0);
    }

    public RequestConfig(int retryCount, int retryIntervalMs, boolean retryEnabled, int overallTimeoutMs) {
        this.retryCount = retryCount;
        this.retryInterval = retryIntervalMs;
        this.retryEnabled = retryEnabled;
        this.overallTimeout = overallTimeoutMs;
    }

    public void setIsAsyncRequest(boolean isAsyncRequest) {
        this.isAsyncRequest = isAsyncRequest;
    }
}
