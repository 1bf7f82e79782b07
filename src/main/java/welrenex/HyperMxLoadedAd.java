/*
 * Holds one loaded ad for the caller. show hands the activity to the callback the adapter built.
 * getLoadedParams wraps the load time in a TimedCallback whose onAdReady runs the impression
 * callback. The parameter map is copied twice, so propertyStates and the expiry check each get a
 * separate map.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperMxLoadedAd implements AdInstance {
	private static final Logger LOG = LoggerFactory.getLogger(HyperMxLoadedAd.class);
	private final Callback2<Void, PlacementType> impressionCallback;
	private final PropertyStates propertyStates;
	private final Map<String, String> params;
	private final AdInstanceListener listener;
	private final ResultTask adViewData;
	private final long loadTimeMillis;
	private final Callback2<Void, Activity> showCallback;
	private HyperMxSession session;

	public HyperMxLoadedAd(long loadTimeMillis, Callback2<Void, PlacementType> impressionCallback,
			ResultTask adViewData, Map<String, String> params, AdInstanceListener listener,
			Callback2<Void, Activity> showCallback, HyperMxSession session) {
		this.session = session;
		this.showCallback = showCallback;
		this.listener = listener;
		this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
		this.adViewData = adViewData;
		this.loadTimeMillis = loadTimeMillis;
		this.impressionCallback = impressionCallback;
		this.params = new HashMap<String, String>(params);
	}

	public HyperMxSession getSession() {
		return this.session;
	}

	/**
	 * Whether anything appears depends on the callback; the adapter's callback shows only while
	 * its session has an ad available.
	 */
	public void show(Activity activity) {
		this.showCallback.call(activity);
	}

	@Override
	public ResultTask adView() {
		return this.adViewData;
	}

	@Override
	public boolean expires() {
		// Only the key's presence counts: NOT_EXPIRING_AD with any value, even an empty one, makes
		// the ad non-expiring.
		return !this.params.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdInstanceListener getListener() {
		return this.listener;
	}

	@Override
	public TimedCallback getLoadedParams() {
		// Builds a new TimedCallback on each call, all with the same load time; only the ready
		// event does anything.
		return new TimedCallback(this.loadTimeMillis, new AdLifecycleListener() {
			@Override
			public void onAdRequested(PlacementType placementType) {
			}

			@Override
			public void onAdReady(PlacementType placementType) {
				LOG.debug("post impresssion");
				impressionCallback.call(placementType);
			}

			@Override
			public void onAdClosed(PlacementType placementType) {
			}
		});
	}

	@Override
	public PropertyStates getPropertyStates() {
		return this.propertyStates;
	}
}
