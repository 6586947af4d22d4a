/*
 * The two request methods the builders choose between.
 */
package com.zentero.framework.http;

public enum HttpMethod {
    GET, POST
}
