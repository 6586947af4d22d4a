/*
 * Turns a post or get call into an Apache request. It wraps that request, with the handler,
 * timeout and retry settings, in an HttpRequestTask and passes the task to the subclass's execute.
 * Whatever execute returns goes straight back to the caller. A URL that the request constructor
 * rejects short-circuits to newResult without touching the network.
 */
package com.zentero.framework.http;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Builds each request as an HttpRequestTask; a subclass decides how the task runs and what the
 * caller gets back.
 */
public abstract class BaseHttpClient {

    /**
     * Timeout passed to every task: 30 s unless the two-argument constructor gives another.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;
    protected Context context;
    private final int timeoutMs;

    public BaseHttpClient(Context context) {
        this(context, DEFAULT_TIMEOUT_MS);
    }

    public BaseHttpClient(Context context, int timeoutMs) {
        this.context = context;
        this.timeoutMs = timeoutMs;
    }

    /**
     * What the caller gets where no request can be made.
     */
    abstract Object newResult();

    abstract Object execute(HttpRequestTask httpRequestTask, RequestConfig requestConfig);

    public Object post(String url, RequestParams params, ResponseHandler handler, RequestConfig config) {
        HttpPost post;
        try {
            post = new HttpPost(url);
        } catch (IllegalArgumentException e) {
            return newResult();
        }
        // Null params send the POST with no body.
        if (params != null) {
            post.setEntity(params.getEntity());
        }
        return send(post, handler, config);
    }

    public Object get(String url, RequestParams params, ResponseHandler handler, RequestConfig config) {
        String query = params == null ? "" : params.getQueryString();
        HttpGet get;
        try {
            get = new HttpGet(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
        } catch (IllegalArgumentException e) {
            return newResult();
        }
        return send(get, handler, config);
    }

    private Object send(HttpRequestBase request, ResponseHandler handler, RequestConfig config) {
        // A null config means the defaults: 2 retries, 1000 ms apart, and no overall limit.
        if (config == null) {
            config = new RequestConfig();
        }
        HttpRequestTask task = new HttpRequestTask(context, request, handler, timeoutMs,
                config.retryCount, config.retryInterval, config.retryEnabled, config.overallTimeout);
        return execute(task, config);
    }
}
