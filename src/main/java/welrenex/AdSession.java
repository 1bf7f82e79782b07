package welrenex;

import java.io.Serializable;
import java.util.List;

/**
 * A loading session with type and callback setters, loadAd, prefetchAds, onStart and release.
 */
public interface AdSession {
    void setAdType(PlacementType busyOnInterstitial);

    void loadAd(PlacementConfig adUnitId, int width, PlacementType bannerAdViewStatic, String brandedTextSettings, int mask);

    AdClient.ClientState getQueue();

    void setCallback(Callback2<Void, Boolean> value);

    void prefetchAds(List<Integer> needFill, PlacementType type);
    
    KeyValueStore<String, Serializable> getParams();

    void onStart();

    void release();
}
