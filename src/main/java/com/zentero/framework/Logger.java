/*
 * Static wrappers that send log to info level, d to debug and e to error with its throwable, so
 * all of the library's logging passes through one place.
 */
package com.zentero.framework;

import android.util.Log;

/**
 * The library's log calls, written to android.util.Log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
