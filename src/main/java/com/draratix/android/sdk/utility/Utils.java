/*
 * Guards methods that must run on a particular thread by throwing IllegalStateException, naming
 * both threads, when the current thread is the wrong one.
 */
package com.draratix.android.sdk.utility;

import android.os.Looper;

/** Checks that a call runs on the thread it was written for. */
public class Utils {

    /**
     * @param threadName the name of the thread the caller must run on
     * @throws IllegalStateException when the current thread has another name
     */
    public static void assertRunningOnThreadName(String threadName) {
        final String current = Thread.currentThread().getName();
        // The match is by name alone, so any thread that carries the same name passes.
        if (!threadName.equals(current)) {
            throw new IllegalStateException("Must run on " + threadName + ", not on " + current);
        }
    }

    /** @throws IllegalStateException when the current thread is not the main thread */
    public static void assertRunningOnMainThread() {
        // A thread with no Looper gets null here and fails too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must run on the main thread");
        }
    }
}
