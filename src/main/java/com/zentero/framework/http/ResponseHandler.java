/*
 * Base for request callbacks: each send method calls its matching on method directly, on the same
 * thread, and every on method does nothing by default.
 */
package com.zentero.framework.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Receives the events of one request. Each send...Message calls its on... method on the calling
 * thread; override those that matter.
 */
public abstract class ResponseHandler {

    public void sendStartMessage() {
        onStart();
    }

    public void sendSuccessMessage(Header[] headers, Object body) {
        onSuccess(headers, body);
    }

    public void sendFailedMessage(int code) {
        onFailure(code);
    }

    public void sendRetryMessage(int retryCount, Exception e) {
        onRetry(retryCount, e);
    }

    public void sendCancelMessage() {
        onCancel();
    }

    public void sendFinishMessage() {
        onFinish();
    }

    /**
     * The body: the entity's text, in its own charset (UTF-8 where it names none).
     */
    public Object processResponse(Header[] headers, HttpEntity entity) throws IOException {
        // Reads the whole body into memory and consumes the entity's stream, so the body can be
        // read only once.
        return EntityUtils.toString(entity, "UTF-8");
    }

    public void onStart() {
    }

    public void onSuccess(Header[] headers, Object body) {
    }

    public void onFailure(int code) {
    }

    public void onRetry(int retryCount, Exception e) {
    }

    public void onCancel() {
    }

    public void onFinish() {
    }
}
