/*
 * Holds the result of a successful Tapjoy load as an AdInstance for the ad framework. It bundles
 * the load time, the container view, a copy of the params, a listener and two callbacks built by
 * TapjoyLoader. show() runs the show callback, and the impression callback runs when the lifecycle
 * object from getLoadedParams reports the ad ready. Whether the ad expires is decided from the
 * params.
 */
package welrenex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapjoyLoadedAd implements AdInstance {
    private final AdInstanceListener listener;
    private final long loadTime;
    private final Map<String, String> params;
    private final ResultTask adView;
    private static final Logger log = LoggerFactory.getLogger(TapjoyLoadedAd.class);
    private final Callback2<Void, PlacementType> impressionCallback;
    private final PropertyStates propertyStates;
    private final Callback2<Void, Activity> showCallback;
    private TapjoyAd tapjoyAd;

    public TapjoyLoadedAd(long loadTime, Callback2<Void, PlacementType> impressionCallback, ResultTask adView, Map<String, String> params, AdInstanceListener listener, Callback2<Void, Activity> showCallback, TapjoyAd tapjoyAd) {
        this.tapjoyAd = tapjoyAd;
        this.showCallback = showCallback;
        this.listener = listener;
        // propertyStates and params each get their own HashMap copy, so later changes to the
        // caller's map do not reach this instance.
        this.propertyStates = new PropertyStates(new HashMap<>(params));
        this.adView = adView;
        this.loadTime = loadTime;
        this.impressionCallback = impressionCallback;
        this.params = new HashMap<>(params);
    }

    public TapjoyAd getTapjoyAd() {
        return tapjoyAd;
    }

    public void show(Activity activity) {
        showCallback.call(activity);
    }

    @Override
    public ResultTask adView() {
        return adView;
    }

    @Override
    public boolean expires() {
        // The ad expires unless the NOT_EXPIRING_AD key is present; its value is ignored, so even
        // an empty value marks the ad as non-expiring.
        return !params.containsKey("NOT_EXPIRING_AD");
    }

    @Override
    public AdInstanceListener getListener() {
        return listener;
    }

    @Override
    public TimedCallback getLoadedParams() {
        // Each call builds a new TimedCallback stamped with the original load time; only onAdReady
        // does anything, forwarding the placement type to impressionCallback.
        return new TimedCallback(loadTime, new AdLifecycleListener() {
            @Override
            public void onAdRequested(PlacementType adRequested) {
            }

            @Override
            public void onAdReady(PlacementType adReady) {
                log.debug("post impresssion");
                impressionCallback.call(adReady);
            }

            @Override
            public void onAdClosed(PlacementType adClosed) {

            }
        });
    }

    @Override
    public PropertyStates getPropertyStates() {
        return propertyStates;
    }
}
