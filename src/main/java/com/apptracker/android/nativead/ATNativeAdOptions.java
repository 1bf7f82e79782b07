/*
 * Has no fields; its only member is the static decode that AppTrackerService uses to name its
 * intent extras.
 */
package com.apptracker.android.nativead;

/** Options of a native ad request, handed to the request as it is. */
public class ATNativeAdOptions {

	/**
	 * The project's own string decoder. The strings it was given are hidden from this copy, so it
	 * gives back its argument unchanged.
	 */
	public static String decode(String value) {
		return value;
	}
}
