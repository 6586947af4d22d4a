/*
 * A single public mutable static holding the error-log endpoint, which can be replaced before use.
 */
package com.zentero.framework;

/**
 * Where the library sends its data. The app points ERROR_LOG_URL at its collection server.
 */
public class UrlConfig {

    public static String ERROR_LOG_URL = "http://127.0.0.1:8765/";
}
