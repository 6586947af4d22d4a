/*
 * Wraps one DefaultHttpClient that uses the same limit for connecting and for each socket read.
 * Callers add interceptors, execute the request, and then shut down the connection manager to
 * release its sockets.
 */
package com.zentero.framework.http;

import android.content.Context;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * One Apache client for one attempt, with connect and socket timeouts of timeoutMs.
 */
@SuppressWarnings("deprecation")
class HttpConnection {

    private final DefaultHttpClient client;

    HttpConnection(Context context, String url, int timeoutMs) {
        HttpParams params = new BasicHttpParams();
        // Both limits use timeoutMs, so a slow server can take that long on each read, on top of
        // the connect wait.
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);
        client = new DefaultHttpClient(params);
    }

    void addRequestInterceptor(HttpRequestInterceptor interceptor) {
        client.addRequestInterceptor(interceptor);
    }

    void addResponseInterceptor(HttpResponseInterceptor interceptor) {
        client.addResponseInterceptor(interceptor);
    }

    HttpResponse execute(HttpRequestBase request) throws IOException {
        return client.execute(request);
    }

    /**
     * Once its connection manager is shut down the client cannot be reused, so each attempt needs
     * a new HttpConnection.
     */
    void shutdown() {
        client.getConnectionManager().shutdown();
    }
}
