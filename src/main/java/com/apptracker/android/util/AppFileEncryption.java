/*
 * Its only member is the static method I; the class has no fields or state.
 */
package com.apptracker.android.util;

/**
 * The project's own string decoder. The strings it was given are hidden from this copy, so it
 * gives back its argument unchanged.
 */
public class AppFileEncryption {

	public static String I(String value) {
		return value;
	}
}
