package com.axhive.logging;

import android.util.Log;

/**
 * Stand-in for the axhive logging library, which no registry serves: logs through android.util.Log
 * with the class's simple name as the tag.
 */
public class LogFactory {

    private static final LogFactory INSTANCE = new LogFactory();

    public static LogFactory get() {
        return INSTANCE;
    }

    public void i(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message) {
        Log.e(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message, Throwable th) {
        Log.e(source.getSimpleName(), message, th);
    }
}
