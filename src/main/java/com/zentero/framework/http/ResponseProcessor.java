package com.zentero.framework.http;

/**
 * A handler that only gives the body, as a String.
 */
public class ResponseProcessor extends ResponseHandler {
}
