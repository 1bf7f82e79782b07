/*
 * Holds the SDK version that AppRequest sends as sdkVersion with every request.
 */
package com.apptracker.android.util;

public class AppConstants {

	/** Stamped into each AppAd; a cached ad of another version is thrown away. */
	public static final String SDK_VERSION = "1.0";

	public static String getSdkVersion() {
		return SDK_VERSION;
	}
}
