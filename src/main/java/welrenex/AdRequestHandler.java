/*
 * Contract for one ad request: supplies key, placement, type, extras and loader, and receives
 * ready, show, skip and failure events.
 */
package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.util.Map;

public interface AdRequestHandler {

    void onAdReady();

    void showAd(LoadedAd ad);

    void onAdSkipped(LoadedAd3 skipped);

    void setLoader(AdLoadTask loader);

    String getApiKey();

    String getPlacement();

    PlacementType getPlacementType();

    AdLoadTask getLoader();

    void onAdFailed();

    Map<String,String> getExtras();
}
