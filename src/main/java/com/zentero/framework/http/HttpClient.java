package com.zentero.framework.http;

import android.content.Context;

import org.apache.http.Header;

/**
 * Runs each request on the calling thread and gives back its HttpResult.
 */
public class HttpClient extends BaseHttpClient {

    public HttpClient(Context context) {
        super(context);
    }

    public Object sendPost(String url, RequestParams params, ResponseHandler handler) {
        return post(url, params, handler, null);
    }

    @Override
    Object newResult() {
        return new HttpResult(0, null, null);
    }

    @Override
    Object execute(HttpRequestTask httpRequestTask, RequestConfig requestConfig) {
        HttpRequestTask.RequestResult result = httpRequestTask.performRequest();
        return new HttpResult(result.statusCode, result.headers, result.body);
    }

    /**
     * The task's status code (1 for success), the response headers and the body.
     */
    public static class HttpResult {
        public final int statusCode;
        public final Header[] headers;
        private final Object result;

        HttpResult(int statusCode, Header[] headers, Object result) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }
}
