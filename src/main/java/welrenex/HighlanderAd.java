/*
 * Wraps a loaded ad's result task and parameters, and turns lifecycle events into state changes.
 * The constructor copies params into two separate maps, one for PropertyStates and one for the
 * expiry check, so later edits to the caller's map reach neither. getLoadedParams runs onStart on
 * the ready event, and on close it marks ON_DISMISSED before notifying the listener.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighlanderAd implements AdInstance {
	private static final Logger logger = LoggerFactory.getLogger(HighlanderAd.class);

	/**
	 * This no-op default absorbs events until setListener replaces it.
	 */
	private AdInstanceListener listener = new AdInstanceListener() {
		@Override
		public void onClosed() {
		}

		@Override
		public void onLoaded() {
		}
	};

	private final ResultTask adView;
	private final PropertyStates propertyStates;
	private final Callback2<Void, PlacementType> onStart;
	private final Map<String, String> params;

	private final long loadTime;

	public HighlanderAd(long loadTime, Callback2<Void, PlacementType> onStart, ResultTask adView, Map<String, String> params) {
		this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
		this.adView = adView;
		this.loadTime = loadTime;
		this.onStart = onStart;
		this.params = new HashMap<String, String>(params);
	}

	@Override
	public TimedCallback getLoadedParams() {
		// The listener field is read when the close event fires, so a listener set after this call
		// still receives it.
		return new TimedCallback(loadTime, new AdLifecycleListener() {
			@Override
			public void onAdClosed(PlacementType trigger) {
				propertyStates.setValue("ON_DISMISSED", "true");
				listener.onClosed();
			}

			@Override
			public void onAdReady(PlacementType trigger) {
				logger.debug("post impresssion");
				onStart.call(trigger);
			}

			@Override
			public void onAdRequested(PlacementType trigger) {

			}
		});
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}

	@Override
	public ResultTask adView() {
		return adView;
	}

	public void setListener(AdInstanceListener listener) {
		this.listener = listener;
	}

	@Override
	public AdInstanceListener getListener() {
		return listener;
	}

	@Override
	public boolean expires() {
		// Presence alone counts, so NOT_EXPIRING_AD=false still returns false.
		if (params.containsKey("NOT_EXPIRING_AD")) {
			return false;
		}
		return true;
	}
}
