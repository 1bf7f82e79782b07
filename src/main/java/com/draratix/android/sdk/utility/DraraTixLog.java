/*
 * Sends debug and error messages to the Android log under the single tag DraraTix, optionally with
 * a throwable's stack trace.
 */
package com.draratix.android.sdk.utility;

import android.util.Log;

/** Logging for the draratix classes, under one tag. */
public class DraraTixLog {

    private static final String TAG = "DraraTix";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
