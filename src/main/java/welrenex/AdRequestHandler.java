package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.util.Map;

/**
 * Contract for one ad request: its identifiers, source, extras, and the load, event and error
 * callbacks.
 */
public interface AdRequestHandler {

    void reset();

    void onAdLoaded(LoadedAd ad);

    void onEvent(LoadedAd3 event);

    void onError(AdLoader3 error);

    String getAdUnitId();

    String getPlacement();

    PlacementType getAdSource();

    AdLoader3 getError();

    void dismiss();

    Map<String,String> getExtras();
}
