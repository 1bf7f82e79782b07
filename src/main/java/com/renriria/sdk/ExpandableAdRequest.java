package com.renriria.sdk;

import android.view.View;
import android.webkit.WebView;

public class ExpandableAdRequest extends AdRequest {

    /**
     * Package-private constructor for ExpandableAdRequest
     * The constructor links the adview to the request, sets the ad request type to EXPANDABLE
     * and stores a unique identifier for the ad request.
     *
     * @param adView, adUnitId, adRequestListener
     * @throws None
     * @return None
     */
    ExpandableAdRequest(WebView adView, String adUnitId, AdRequestListener adRequestListener) {
        super(adView, adUnitId, adRequestListener);
        adType = AdType.EXPANDABLE;
    }

    /**
     * Show method for ExpandableComponent
     * At present, this method sets the web view visibility to be visible.
     *
     * @param None
     * @throws None
     * @return true if the ad was shown
     */
    @Override
    public boolean Show(){
        // This returns false and leaves the state unchanged when there is no view or canShow()
        // refuses.
        boolean showAd = false;
        if(adView == null) {
            AdZoneLogger.sharedLogger().debug("ExpandableAdRequest", "Attempted to show ad request that is unavailable. Please create another ad request.");
        } else if (canShow()) {

            changeState(AdZoneAdRequestState.SHOWN);
            adView.setVisibility(View.VISIBLE);
            showAd = true;

        }
        return showAd;
    }

    /**
     * This method is used to call the parent class load method and change to the correct state.
     *
     * @param None
     * @throws None
     * @return None
     */
    @Override
    protected void renderAd() {
        try {
            // The timestamp is taken before loading, so any recorded time includes the orientation
            // setup and the load.
            timeToDisplayAd = System.currentTimeMillis();
            initForOrientation();
            load(adZoneAdResponse);
            // READYTOSHOW is reached only if both steps finish. Any exception fails the request
            // with E_30402 instead.
            changeState(AdZoneAdRequestState.READYTOSHOW);
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("ExpandableAdRequest", AdZoneError.E_30402 + " Failed to load ad, " + e.getMessage());
            fail(AdZoneError.E_30402);
        }
    }

}
