/*
 * Adapts an AdZone interstitial request to MoPub's custom interstitial contract. loadInterstitial
 * stores the context and MoPub listener and reads the zone id from the server extras. Unless the
 * id is empty, it starts a request through AdZone.Interstitial, whose listener forwards load,
 * fail, click and collapse callbacks to MoPub. showInterstitial later shows the stored request
 * only if it reports ready, then signals either shown or a failure, so it depends on a prior load;
 * onInvalidate drops the request.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdRequestListener;
import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneError;

import java.util.Map;

public class AdZoneCustomInterstitial extends CustomEventInterstitial {
    private static final String ADZONE_ID = "adZoneID";
    private static final String VERSION = "1.2.1";

    private static final String TAG = "MoPub";

    /**
     * Kept from loadInterstitial for the AdZone.Interstitial call in requestAdZoneInterstitial.
     */
    private Context mContext;
    /**
     * Request returned by AdZone.Interstitial; showInterstitial reads it, and once onInvalidate
     * nulls it, a show attempt reports failure.
     */
    private AdRequest mAdRequest;

    private CustomEventInterstitialListener mEventListener;

    /**
     * OnCollapsed maps to a MoPub dismissal and OnExpanded is ignored, so MoPub's shown event
     * comes only from showInterstitial.
     */
    private AdRequestListener createAdListener(){
        return new AdRequestListener()
        {
            @Override
            public void OnClicked( AdRequest ad ){
                Log.d(TAG, "Interstitial Ad clicked");

                if (mEventListener != null){
                    mEventListener.onInterstitialClicked();
                }

            }

            @Override
            public void OnCollapsed( AdRequest ad ){
                Log.d(TAG, "Interstitial Ad closed");

                if (mEventListener != null){
                    mEventListener.onInterstitialDismissed();
                }
            }

            @Override
            public void OnExpanded( AdRequest ad ){
            }

            @Override
            public void OnFailed( AdRequest ad, AdZoneError error ){
                Log.d(TAG, error.toString() + " Interstitial Ad failed");
                if (mEventListener != null){
                    mEventListener.onInterstitialFailed(getMoPubError(error));
                }
            }

            @Override
            public void OnLoaded( AdRequest ad ) {
                Log.d(TAG, "Interstitial Ad loaded");
                if (mEventListener != null){
                    mEventListener.onInterstitialLoaded();
                }
            }
        };
    }

    /**
     * Same mapping as the banner adapter: E_30400 gives ADAPTER_CONFIGURATION_ERROR, E_30403
     * SERVER_ERROR and E_30600 NO_CONNECTION; E_30402, E_30501 and E_30601 give INTERNAL_ERROR;
     * and null, E_30401, E_30500 or any unlisted code give UNSPECIFIED.
     */
    private MoPubErrorCode getMoPubError(AdZoneError error){

        MoPubErrorCode errorCode = MoPubErrorCode.UNSPECIFIED;
        if (error == null) return errorCode;

        switch(error){
            case E_30401:
                errorCode = MoPubErrorCode.UNSPECIFIED;
                break;
            case E_30402:
                errorCode = MoPubErrorCode.INTERNAL_ERROR;
                break;
            case E_30403:
                errorCode = MoPubErrorCode.SERVER_ERROR;
                break;
            case E_30400:
                errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
                break;
            case E_30500:
                errorCode = MoPubErrorCode.UNSPECIFIED;
                break;
            case E_30501:
                errorCode = MoPubErrorCode.INTERNAL_ERROR;
                break;
            case E_30601:
                errorCode = MoPubErrorCode.INTERNAL_ERROR;
                break;
            case E_30600:
                errorCode = MoPubErrorCode.NO_CONNECTION;
                break;
            default:
                errorCode = MoPubErrorCode.UNSPECIFIED;
        }
        return errorCode;
    }

    private void requestAdZoneInterstitial(@NonNull String adZoneID){
        // A null or empty id is reported as a configuration failure, and the request is skipped,
        // only when a listener is stored to receive that failure.
        if (TextUtils.isEmpty( adZoneID ) && null != mEventListener) {

            mEventListener.onInterstitialFailed( MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR );
            return;
        }

        Log.d(TAG, "Request Interstitial Ad from AdZone custom interstitial, version " + VERSION);

        // Replaces any earlier request reference; load results arrive through the listener built
        // here.
        mAdRequest = AdZone.Interstitial(mContext, adZoneID, createAdListener());
    }

    @Override
    protected void loadInterstitial( Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        mContext = context;
        mEventListener = customEventInterstitialListener;

        String adZoneID = null;
        if (serverExtras.containsKey(ADZONE_ID)) {
            adZoneID = serverExtras.get(ADZONE_ID);
        }

        requestAdZoneInterstitial( adZoneID );
    }

    @Override
    protected void onInvalidate() {
        mAdRequest = null;
    }

    /**
     * Success is reported only when a request exists, reports ready and Show() returns true, in
     * which case onInterstitialShown is sent and the method returns. Every other path (no request,
     * not ready, Show() returning false, or an exception) falls through to the single UNSPECIFIED
     * failure at the end.
     */
    @Override
    public void showInterstitial(){
        try{
            if (mAdRequest != null && mAdRequest.isReadyToShow()) {
                if (mAdRequest.Show()) {
                    if (mEventListener != null) {
                        mEventListener.onInterstitialShown();
                    }
                    return;
                }
            } else {

                // The log tells a missing request apart from one that exists but is in a non-ready
                // state, and includes that state.
                if (mAdRequest == null){
                    Log.e(TAG, "Interstitial Ad is in invalid state, failed to Show");
                } else {
                    Log.e(TAG, "Interstitial Ad is in invalid state - " + mAdRequest.getAdRequestState().toString() +", failed to Show");
                }
            }
        } catch(Exception e){
            Log.e(TAG, "Failed to show Interstitial Ad, " +e.getMessage());
        }

        if (mEventListener != null) {
            mEventListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
        }
    }
}
