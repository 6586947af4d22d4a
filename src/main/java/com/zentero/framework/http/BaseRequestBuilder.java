/*
 * Holds the method, URL, params, handler and config for one request. Nothing is checked here, so
 * an unset field stays null until a subclass's build reads it.
 */
package com.zentero.framework.http;

import android.content.Context;

/**
 * Collects what one request needs; a subclass's build() makes it.
 */
public abstract class BaseRequestBuilder {

    protected final Context context;
    protected HttpMethod method;
    protected String url;
    protected RequestParams params;
    protected ResponseHandler responseHandler;
    protected RequestConfig config;

    public BaseRequestBuilder(Context context) {
        this.context = context;
    }

    /**
     * The setters return the base type, so a chain cannot end in a subclass's build; callers keep
     * the subclass reference to call build, as the example does.
     */
    public BaseRequestBuilder setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public BaseRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public BaseRequestBuilder setParams(RequestParams params) {
        this.params = params;
        return this;
    }

    public BaseRequestBuilder setResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        return this;
    }

    public BaseRequestBuilder setConfig(RequestConfig config) {
        this.config = config;
        return this;
    }
}
