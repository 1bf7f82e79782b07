/*
 * Stand-in for the MoPub SDK: its logger, writing to the Android log.
 */
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {
    public static void d(String message) {
        Log.d("MoPub", message);
    }
}
