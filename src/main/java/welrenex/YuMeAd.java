/*
 * Holds one loaded ad: the view task, its load time, a copy of the request parameters and the
 * impression callback. The TimedCallback built by getLoadedParams forwards only onAdReady to that
 * callback, and the provider uses that call as its signal to start trying to show the video.
 * Request and close events are accepted and ignored.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loaded YuMe ad; passes impressions on to the show callback.
 */
public class YuMeAd implements AdInstance {
    private final Map<String,String> params;
    private final PropertyStates propertyStates;
    private final ResultTask adView;
    private final long loadTime;
    private final Callback2<Void, PlacementType> onImpression;
    private static final Logger LOG = LoggerFactory.getLogger(YuMeAd.class);

    private final AdInstanceListener listener;
    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }

    @Override
    public ResultTask adView() {
        return adView;
    }

    @Override
    public boolean expires() {
        // Only the presence of the NOT_EXPIRING_AD key matters, not its value, so a parameter
        // string containing "NOT_EXPIRING_AD=" also makes the ad non-expiring.
        return !params.containsKey("NOT_EXPIRING_AD");
    }


    @Override
    public AdInstanceListener getListener() {
        return listener;
    }

    @Override
    public TimedCallback getLoadedParams() {
        return new TimedCallback(loadTime, new AdLifecycleListener() {

            @Override
            public void onAdReady(PlacementType placementType) {

                LOG.debug("post impresssion");
                onImpression.call(placementType);
            }

            @Override
            public void onAdRequested(PlacementType placementType) {
            }

            @Override
            public void onAdClosed(PlacementType placementType) {
            }
        });
    }

    public YuMeAd(long loadTime, Callback2<Void, PlacementType> onImpression, ResultTask adView, Map<String, String> params, AdInstanceListener adListener) {
        this.listener = adListener;
        // PropertyStates and params each get their own HashMap copy, so later changes to the
        // caller's map do not reach this ad.
        this.propertyStates = new PropertyStates(new HashMap<String, String>(params));
        this.adView = adView;
        this.loadTime = loadTime;
        this.onImpression = onImpression;
        this.params = new HashMap<>(params);
    }
}
