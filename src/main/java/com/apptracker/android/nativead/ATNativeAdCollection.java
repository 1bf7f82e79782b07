/*
 * Holds the list of native ads that one load yields. setAds stores the caller's list itself, so
 * later changes to that list show through getAds; it is null until set.
 */
package com.apptracker.android.nativead;

import java.util.List;

/** The native ads of one load. */
public class ATNativeAdCollection {

	private List<ATNativeAd> ads;

	public List<ATNativeAd> getAds() {
		return ads;
	}

	public void setAds(List<ATNativeAd> ads) {
		this.ads = ads;
	}

	/**
	 * The project's own string decoder. The strings it was given are hidden from this copy, so it
	 * gives back its argument unchanged.
	 */
	public static String decode(String value) {
		return value;
	}
}
