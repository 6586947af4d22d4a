/*
 * Synchronous client: each request runs on the caller's thread through performRequest, and only
 * the body is kept, wrapped in an HttpResult.
 */
package com.zentero.framework.http;

import android.content.Context;

/**
 * Runs each request on the calling thread and gives back its HttpResult.
 */
public class HttpClient extends BaseHttpClient {

    public HttpClient(Context context) {
        super(context);
    }

    /**
     * Passes a null config, so the request gets the default RequestConfig.
     */
    public Object sendPost(String url, RequestParams params, ResponseHandler handler) {
        return post(url, params, handler, null);
    }

    @Override
    Object newResult() {
        // A rejected URL gives a result with a null body, the same as a failed request.
        return new HttpResult(null);
    }

    @Override
    Object execute(HttpRequestTask httpRequestTask, RequestConfig requestConfig) {
        return new HttpResult(httpRequestTask.performRequest().body);
    }

    /**
     * The response body; null where the request failed.
     */
    public static class HttpResult {
        private final Object result;

        HttpResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }
}
