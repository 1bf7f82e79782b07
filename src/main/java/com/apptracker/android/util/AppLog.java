/*
 * Thin wrappers over android.util.Log, so every SDK message passes through one place.
 */
package com.apptracker.android.util;

import android.util.Log;

/**
 * Logging. The two-argument methods log under the caller's tag; ui, uw and ue are the messages
 * meant for the app's developer.
 */
public class AppLog {

	/**
	 * A fixed tag the app's developer can filter on to see only the ui, uw and ue messages.
	 */
	private static final String USER_TAG = "AppTracker";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void printStackTrace(String tag, Throwable t) {
		// Logs the whole stack trace as a single error-level message under the given tag.
		Log.e(tag, Log.getStackTraceString(t));
	}

	public static void ui(String msg) {
		Log.i(USER_TAG, msg);
	}

	public static void uw(String msg) {
		Log.w(USER_TAG, msg);
	}

	public static void ue(String msg) {
		Log.e(USER_TAG, msg);
	}
}
