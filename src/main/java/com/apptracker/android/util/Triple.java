/*
 * Holds three values of any types, set once at construction because the fields are final.
 */
package com.apptracker.android.util;

/** Three values in one. */
public class Triple<A, B, C> {

	/**
	 * Public and final, so they are read directly with no getters; the objects they point to can
	 * still change.
	 */
	public final A first;
	public final B second;
	public final C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * The project's own string decoder. The strings it was given are hidden from this copy, so it
	 * gives back its argument unchanged.
	 */
	public static String decode(String value) {
		return value;
	}
}
