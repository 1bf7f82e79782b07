package com.renriria.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;

/**
 * Interstitial ad request Implementation of AdRequest.
 */
public class InterstitialAdRequest extends AdRequest {

    /**
     * Package-private constructor for interstitial ad request.
     *
     * @param adView WebView that attaches to the request
     * @param adUnitId zone id of the ad to be displayed.
     * @param adRequestListener listener for the service.
     * @return None
     * @throws None
     */
    InterstitialAdRequest(WebView adView, String adUnitId, AdRequestListener adRequestListener) {
        super(adView, adUnitId, adRequestListener);
        adType = AdType.INTERSTITIAL;

        // The back key cannot close the interstitial until back press is enabled again.
        enableBackPress(false);
    }

    /**
     * Overrides the Show method for InterstitialComponent. This method starts the
     * InterstitialActivity that displays the ad.
     *
     * @param None
     * @throws None
     * @return true if the activity was started
     */
    @Override
    public boolean Show() {
        
        boolean showAd = false;
        // The context is held weakly. When it is gone, the request is unregistered and Show
        // returns false.
        Context context = mContext == null ? null : mContext.get();
        if(context == null){
            AdZoneLogger.sharedLogger().debug("InterstitialAdRequest", "Attempted to show ad request when context is unavailable. Please create another ad request.");
            AdZone.unregisterRequest(this);
        } else if (canShow()) {
            timeToDisplayAd = System.currentTimeMillis();
            Intent intent = new Intent(context, InterstitialActivity.class);
            // Only the identifier is passed, and InterstitialActivity uses it to look the request
            // up through AdZone.
            intent.putExtra(InterstitialActivity.INTENT_AD_REQUEST_KEY, super.getIdentifier());
            // NEW_TASK is required because the stored context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            showAd = true;
        }
        return showAd;
    }

    /**
     * Attaches respective views for a given ad request.
     *
     * @param newAdView new webview to be attached to the request
     * @param closeBtn  close Button associated with adview.
     * @return None
     * @throws Exception
     */
    void attachViews(@NonNull WebView newAdView, @NonNull ImageView closeBtn) throws Exception {
        // assign the new view here
        adView = newAdView;
        // The request now uses the activity's WebView and context in place of the ones it was
        // created with.
        mContext = new WeakReference<>(adView.getContext());
        closeImageButton = closeBtn;

        setupWebView();
        super.initForOrientation();

        // The view is made visible and the state set to SHOWN only after the load returns without
        // throwing.
        load(adZoneAdResponse);

        // after the view is assigned - make it visible
        adView.setVisibility(View.VISIBLE);
        changeState(AdZoneAdRequestState.SHOWN);
    }

    /**
     * overrides the default clear method, in turn calling the parent.
     *
     * @param None
     * @throws None
     * @return None
     */
    @Override
    public void clear() {
        AdZoneLogger.sharedLogger().debug("InterstitialAdRequest", "Clearing Interstitial Request");
        super.clear();
    }

    /**
     * Loads the ad within the context of the WebView and starts the close button handling.
     *
     * @param responseString String representation of MRAIDResponse
     * @return None
     * @throws Exception
     */
    @Override
    protected void load(String responseString) throws UnsupportedEncodingException, URISyntaxException {
        // An exception from super.load goes to the caller, which fails the request. One while
        // starting the close button timer is only logged here.
        super.load(responseString);
        try {
            Object handlerObj = adView.getTag(R.id.FM_MRAIDHandler);
            // The close button timer starts only when the WebView carries an MraidMessageHandler
            // tag.
            if(handlerObj != null) {
                if(handlerObj instanceof MraidMessageHandler){
                    MraidMessageHandler msgHandler = (MraidMessageHandler)handlerObj;
                    msgHandler.startCloseButtonTimer();
                }
            }
        } catch (Exception ex) {
            AdZoneLogger.sharedLogger().error("InterstitialAdRequest", "Failed to configure close button for Interstitial, " + ex.getMessage());
        }
    }


    /**
     * Loads the interstitial against a dummy web view.
     *
     * @param None
     * @throws None
     * @return None
     */
    protected void preloadAd() {
        // The state is set to PRELOAD before loading, so the next renderAd call takes the PRELOAD
        // branch.
        changeState(AdZoneAdRequestState.PRELOAD);
        try {
            load(adZoneAdResponse);
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("InterstitialAdRequest", AdZoneError.E_30402 + " Errors while pre loading Ad resources. " + e.getMessage());
            fail(AdZoneError.E_30402);
        }
    }

    /**
     * Pre renders the ad resources in a dummy webview while loading; once preloaded,
     * destroys the dummy webview and marks the request ready to show.
     *
     * @param None
     * @throws None
     * @return None
     */
    @Override
    protected void renderAd(){
        // This works in two phases. In LOADING it preloads the ad into the current view. In
        // PRELOAD it discards that view, marks the request ready and notifies that it has loaded.
        // In any other state it does nothing.
        if(adRequestState == AdZoneAdRequestState.LOADING) {
            preloadAd();
        } else if (adRequestState == AdZoneAdRequestState.PRELOAD) {
            AdZoneLogger.sharedLogger().debug("InterstitialAdRequest", "Clearing dummy webview for interstitial ad");
            if (adView != null) {
                // The client is removed before destroy, and the field is set to null because
                // attachViews later supplies the activity's WebView.
                adView.setWebViewClient(null);
                adView.destroy();
                adView = null;
            }

            changeState(AdZoneAdRequestState.READYTOSHOW);
            notifyAdLoaded();
        }
    }
}
