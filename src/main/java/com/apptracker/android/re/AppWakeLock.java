/*
 * AppTrackerService uses it to name intent extras; it has no fields and no other members.
 */
package com.apptracker.android.re;

/**
 * The project's own string decoder (two names for one thing). The strings it was given are hidden
 * from this copy, so it gives back its argument unchanged.
 */
public class AppWakeLock {

	public static String m(String value) {
		return value;
	}

	public static String decode(String value) {
		return value;
	}
}
