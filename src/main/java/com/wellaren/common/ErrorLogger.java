/*
 * Writes a throwable and its stack trace to the error log under one fixed tag.
 */
package com.wellaren.common;

import android.util.Log;

public final class ErrorLogger {
    private static final String TAG = "WellaRen";

    private ErrorLogger() {
    }

    public static void log(Throwable ex) {
        // String.valueOf turns a null message into "null" instead of passing null on.
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }
}
