/*
 * Wraps a loaded banner as an AdInstance that holds its settings, click and close listener, load
 * time and impression callback. The ad expires unless its settings hold NOT_EXPIRING_AD.
 * getLoadedParams pairs the load time with a lifecycle listener whose onAdReady runs the
 * impression callback.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A loaded InMobi banner wrapped as an AdInstance around the given view.
 */
public class InMobiBannerAd implements AdInstance {
    private final Map<String, String> params;
    private final AdView adView;
    private final AdInstanceListener listener;
    private final PropertyStates propertyStates;
    private final long timestamp;
    private final Callback2<Void, PlacementType> impressionCallback;
    private final static Logger logger = LoggerFactory.getLogger(InMobiBannerAd.class);

    public InMobiBannerAd(long timestamp, Callback2<Void, PlacementType> impressionCallback, AdView adView, Map<String, String> params, AdInstanceListener listener) {
        this.listener = listener;
        // PropertyStates and params each get their own copy of the settings, so later changes to
        // the caller's map reach neither.
        Map<String, String> inParams = new HashMap<String, String>(params);
        propertyStates = new PropertyStates(inParams);
        this.adView = adView;
        this.timestamp = timestamp;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<String, String>(params);
    }


    @Override
    public AdView adView() {
        return adView;
    }

    @Override
    public boolean expires() {
        // The key's presence alone decides, so even "NOT_EXPIRING_AD=" with an empty value stops
        // expiry.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public AdInstanceListener getListener() {
        return listener;
    }

    @Override
    public TimedCallback getLoadedParams() {
        // Each call builds a new TimedCallback. onAdRequested and onAdClosed do nothing.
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
