/*
 * Wraps a ready interstitial as an AdInstance with the same settings, listener, load time and
 * impression handling as the banner wrapper. It also holds the ad instance captured at load time
 * and a show callback. The instance that getInterstitial returns can differ from the one the
 * callback shows, because the callback built in InMobiAdNetwork shows whatever the manager
 * currently holds.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ready InMobi interstitial wrapped as an AdInstance. show() goes through showCallback rather than
 * straight to the interstitial.
 */
public class InMobiLoadedInterstitial implements AdInstance {
    private final Map<String, String> params;
    private final AdView adView;
    private final InMobiInterstitialAd interstitial;
    private final AdInstanceListener listener;
    private final Callback2<Void, Activity> showCallback;
    private final PropertyStates propertyStates;
    private final long timestamp;
    private final Callback2<Void, PlacementType> impressionCallback;
    private final static Logger logger = LoggerFactory.getLogger(InMobiLoadedInterstitial.class);

    public InMobiLoadedInterstitial(long timestamp, Callback2<Void, PlacementType> impressionCallback, AdView adView, Map<String, String> params, AdInstanceListener listener, Callback2<Void, Activity> showCallback, InMobiInterstitialAd interstitial) {
        this.interstitial = interstitial;
        this.showCallback = showCallback;
        this.listener = listener;
        // PropertyStates and params each get their own copy of the settings, so changes to the
        // caller's map after construction reach neither.
        Map<String, String> inParams = new HashMap<String, String>(params);
        propertyStates = new PropertyStates(inParams);
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<String, String>(params);
    }

    /**
     * Returns the instance captured at construction. The manager may since have released it or
     * dropped it after showing it.
     */
    public InMobiInterstitialAd getInterstitial() {
        return interstitial;
    }

    public void show(Activity activity) {
        // With the callback built in InMobiAdNetwork, a second show finds no ready ad and does
        // nothing.
        showCallback.call(activity);
    }


    @Override
    public AdView adView() {
        return adView;
    }

    @Override
    public boolean expires() {
        // Any NOT_EXPIRING_AD key, whatever its value, makes the ad non-expiring.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public AdInstanceListener getListener() {
        return listener;
    }

    @Override
    public TimedCallback getLoadedParams() {
        // A new TimedCallback is built on each call, and only its onAdReady acts, running the
        // impression callback.
        return new TimedCallback(timestamp, new AdLifecycleListener() {
            @Override
            public void onAdRequested(PlacementType placementType) {

            }

            @Override
            public void onAdReady(PlacementType placementType) {
                logger.debug("post impresssion");
                impressionCallback.call(placementType);
            }

            @Override
            public void onAdClosed(PlacementType placementType) {

            }

        });
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }
}
