/*
 * Holds one AdMob ad that an AdController has already loaded, together with its load time, its
 * view and the request parameters, and answers the AdInstance queries from them. Showing is passed
 * straight to the controller.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * A loaded AdMob interstitial or rewarded video, shown through its AdController.
 */
public class AdMobAd implements AdInstance {
	private final long loadTime;
	private final AdController controller;
	private final AdView adView;
	private final Map<String, String> params;
	private final PropertyStates propertyStates;
	/**
	 * One shared listener that overrides nothing; getListener returns this same object every time.
	 */
	private final AdInstanceListener listener = new AdInstanceListener() {
	};

	public AdMobAd(long loadTime, AdController controller, AdView adView, Map<String, String> params) {
		this.loadTime = loadTime;
		this.controller = controller;
		this.adView = adView;
		// This copy is what expires() reads, so later changes to the caller's map do not affect
		// it; PropertyStates receives the caller's original map, not this copy.
		this.params = new HashMap<String, String>(params);
		this.propertyStates = new PropertyStates(params);
	}

	public AdController getController() {
		return controller;
	}

	public void show(Activity activity) {
		controller.showAd(activity);
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	@Override
	public AdView adView() {
		return adView;
	}

	@Override
	public boolean expires() {
		// Only the presence of the key counts, so even an empty value makes the ad never expire.
		return !params.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdInstanceListener getListener() {
		return listener;
	}

	@Override
	public TimedCallback getLoadedParams() {
		// Each call builds a new TimedCallback stamped with the stored load time; all three
		// lifecycle hooks do nothing.
		return new TimedCallback(loadTime, new AdLifecycleListener() {
			@Override
			public void onAdRequested(PlacementType pt) {
			}

			@Override
			public void onAdReady(PlacementType pt) {
			}

			@Override
			public void onAdClosed(PlacementType pt) {
			}
		});
	}
}
