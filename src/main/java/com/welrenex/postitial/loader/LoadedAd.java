/*
 * Carries one loaded ad from the loader to the engine: its ad instance, placement config and
 * integer ad type, all fixed at construction and read through getters.
 */
package com.welrenex.postitial.loader;

import welrenex.AdInstance;
import welrenex.LoadedAd3;
import welrenex.PlacementConfig;

public class LoadedAd extends LoadedAd3 {


	/**
	 * AdEngine passes this unchanged to session.logImpression.
	 */
	private final int adType;
	private final AdInstance adInstance;
	private final PlacementConfig placementConfig;

	public LoadedAd(AdInstance adInstance, PlacementConfig placementConfig, int adType) {
		super();
		this.adType = adType;
		this.adInstance = adInstance;
		this.placementConfig = placementConfig;
	}

	public int getAdType() {
		return adType;
	}

	public AdInstance getAdInstance() {
		return adInstance;
	}

	public PlacementConfig getPlacementConfig() {
		return placementConfig;
	}

}
