/*
 * Runs HTTP requests on a thread pool shared by every client built for the same Context, and
 * returns a RequestHandle at once instead of waiting for the response. newResult and execute
 * override the base client's hooks so that execution goes to sendAsync, which marks the config as
 * asynchronous, submits the task to the pool and registers its handle in RequestRegistry.
 * AsyncRequestBuilder turns a configured POST or GET into a call on such a client.
 */
package com.zentero.framework.http;

import android.content.Context;

import com.zentero.framework.Logger;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AsyncHttpClient extends BaseHttpClient {

    private static final String tag = "AsyncHttpClient";
    /**
     * Maps each Context to its pool; only initExecutor reads and fills it.
     */
    private static final WeakHashMap<Context, ExecutorService> serviceCache = new WeakHashMap<Context, ExecutorService>();
    /**
     * Either the pool already cached for the context or the one chosen or created in initExecutor.
     */
    private ExecutorService executor;

    public AsyncHttpClient(Context context) {
        super(context);
        initExecutor(null);
    }

    public AsyncHttpClient(Context context, int socketBufferSize) {
        super(context, socketBufferSize);
        initExecutor(null);
    }

    public AsyncHttpClient(Context context, ExecutorService executorService) {
        super(context);
        initExecutor(executorService);
    }

    public AsyncHttpClient(Context context, int timeout,
            ExecutorService executorService) {
        super(context, timeout);
        initExecutor(executorService);
    }

    // 同一个 context 共用一个线程池
    private void initExecutor(ExecutorService executorService) {
        // The cache is weakly keyed by context, so its entry goes away once the context is
        // collected. A pool already cached for the context wins over an executorService passed in.
        // The default pool has 5 threads, which end when idle, so a dropped pool leaves none.
        if (serviceCache.get(context) != null) {
            this.executor = serviceCache.get(context);
        } else {
            if (executorService == null) {
                ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(5);
                pool.allowCoreThreadTimeOut(true);
                executorService = pool;
            }
            serviceCache.put(context, executorService);
            this.executor = executorService;
        }
    }

    /**
     * A handle with no task behind it.
     */
    RequestHandle newRequestHandle() {
        return new DefaultRequestHandle();
    }

    /**
     * Returns as soon as the task is queued; the response arrives through the task's handler on a
     * pool thread. The handle is registered under this client's context after the task is
     * submitted.
     */
    RequestHandle sendAsync(HttpRequestTask httpRequestTask,
            RequestConfig requestConfig) {
        Logger.log(tag, "making async request");
        RequestHandle.RequestHandleBase requestHandle = new RequestHandle.RequestHandleBase(httpRequestTask);
        requestConfig.setIsAsyncRequest(true);
        this.executor.execute(httpRequestTask);
        RequestRegistry.register(this.context, requestHandle);
        return requestHandle;
    }

    @Override
    Object newResult() {
        return newRequestHandle();
    }

    @Override
    Object execute(HttpRequestTask httpRequestTask, RequestConfig requestConfig) {
        return sendAsync(httpRequestTask, requestConfig);
    }

    /**
     * build returns null for any method other than POST or GET.
     */
    public static final class AsyncRequestBuilder extends BaseRequestBuilder {
        private AsyncHttpClient client;

        public AsyncRequestBuilder(Context context) {
            // The new client reuses the pool already cached for this context, if there is one.
            this(context, new AsyncHttpClient(context));
        }

        public AsyncRequestBuilder(Context context,
                AsyncHttpClient asyncHttpClient) {
            super(context);
            this.client = asyncHttpClient;
        }

        public RequestHandle build() {
            RequestHandle requestHandle = null;
            if (this.method == HttpMethod.POST) {
                requestHandle = (RequestHandle) this.client.post(this.url,
                        this.params, this.responseHandler, this.config);
            } else if (this.method == HttpMethod.GET) {
                requestHandle = (RequestHandle) this.client.get(this.url,
                        this.params, this.responseHandler, this.config);
            }
            return requestHandle;
        }
    }

    private static class DefaultRequestHandle extends
            RequestHandle.RequestHandleBase {
        DefaultRequestHandle() {
            super(null);
        }
    }
}
