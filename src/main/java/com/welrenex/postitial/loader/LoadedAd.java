package com.welrenex.postitial.loader;

import welrenex.AdInstance;
import welrenex.LoadedAd3;
import welrenex.PlacementConfig;

/**
 * Immutable result of a successful load: the ad instance, its placement config and an integer ad
 * type.
 */
public class LoadedAd extends LoadedAd3 {


	private final int adType;
	private final AdInstance refreshedAd;
	private final PlacementConfig terminationType;

	public LoadedAd(AdInstance refreshedAd, PlacementConfig terminationType, int adType) {
		super();
		this.adType = adType;
		this.refreshedAd = refreshedAd;
		this.terminationType = terminationType;
	}

	public int getAdType() {
		return adType;
	}

	public AdInstance getRefreshedAd() {
		return refreshedAd;
	}

	public PlacementConfig getTerminationType() {
		return terminationType;
	}

}
