/*
 * Holds a loaded interstitial result together with its property states, listener, parameters, load
 * time and ActivitySession. getLoadedParams builds a TimedCallback stamped with that load time.
 * Its close handler sends null to the session, so the session treats the activity as gone once the
 * ad closes. Expiry depends only on the parameters.
 */
package welrenex;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterstitialAdUnit implements AdInstance{

	private final static Logger log = LoggerFactory.getLogger(InterstitialAdUnit.class);
	private ResultTask adView;
	private PropertyStates propertyStates;
	private AdInstanceListener listener;
	private Map<String, String> params;
	private long timestamp;
	private ActivitySession session;
	
	public InterstitialAdUnit(ResultTask adView, PropertyStates propertyStates, AdInstanceListener listener,
			Map<String, String> params, long timestamp, ActivitySession session) {
		this.adView = adView;
		this.propertyStates = propertyStates;
		this.listener = listener;
		this.params = params;
		this.timestamp = timestamp;
		this.session = session;
	}
	
	public ActivitySession getSession(){
		return session;
	}
	
	@Override
	public ResultTask adView() {
		return this.adView;
	}

	@Override
	public boolean expires() {
		// Only the key's presence counts: NOT_EXPIRING_AD with any value, even "false", stops
		// expiry. A null params map would throw here.
		return !params.containsKey("NOT_EXPIRING_AD");
	}

	@Override
	public AdInstanceListener getListener() {
		return this.listener;
	}

	@Override
	public TimedCallback getLoadedParams() {
		// Each call builds a new callback, but all of them share the same timestamp and session.
		return new TimedCallback(this.timestamp, new AdLifecycleListener(){

			@Override
			public void onAdRequested(PlacementType requestedType) {
			}

			@Override
			public void onAdReady(PlacementType readyType) {
			}

			@Override
			public void onAdClosed(PlacementType readyType) {
				// Sending null on close mirrors a pause for the session.
				session.onActivity(null);
			}

			
		});
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}





}
