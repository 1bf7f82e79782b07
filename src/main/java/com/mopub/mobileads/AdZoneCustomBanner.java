/*
 * Adapts an AdZoneView banner to MoPub's custom banner contract. loadBanner stores MoPub's
 * listener, reads the zone id from the server extras, builds a fresh banner view and asks it to
 * load with a listener made by createAdListener. That listener forwards each AdZone callback
 * (load, fail, click, expand, collapse) to the stored MoPub listener, and getMoPubError translates
 * failures. The view and listener fields are shared by these paths, and onInvalidate clears the ad
 * and drops the view.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.AdZoneExpandableType;
import com.renriria.sdk.AdZoneView;
import com.renriria.sdk.AdZoneViewListener;

import java.util.Map;

public class AdZoneCustomBanner extends CustomEventBanner {
    private static final String ADZONE_ID = "adZoneID";
    private static final String VERSION = "1.2.1";

    private static final String TAG = "MoPub";

    /**
     * Banner view created anew on each loadBanner; on success this same view is handed to MoPub as
     * the banner, and onInvalidate clears and nulls it.
     */
    private AdZoneView mAdView;

    private CustomEventBannerListener mEventListener;

    /**
     * Builds a new listener for each request; every callback logs and then forwards to whatever
     * MoPub listener is stored when it fires, skipping the forward if that field is null.
     */
    private AdZoneViewListener createAdListener(){
        return new AdZoneViewListener()
        {
            @Override
            public void OnClicked( AdZoneView ad ){
                Log.d(TAG, "Ad clicked");

                if (mEventListener != null){
                    mEventListener.onBannerClicked();
                }

            }

            @Override
            public void OnCollapsed( AdZoneView ad ){
                Log.d(TAG, "Ad closed");

                if (mEventListener != null){
                    mEventListener.onBannerCollapsed();
                }
            }

            @Override
            public void OnExpanded( AdZoneView ad) {
                Log.d(TAG, "Ad expanded ");

                if (mEventListener != null){
                    mEventListener.onBannerExpanded();
                }
            }

            @Override
            public void OnFailed( AdZoneView ad, AdZoneError error ){
                Log.d(TAG, error.toString() + " Ad failed");

                if (mEventListener != null){
                    mEventListener.onBannerFailed(getMoPubError(error));
                }
            }

            @Override
            public void OnLoaded( AdZoneView ad ) {
                Log.d(TAG, "Ad loaded");
                if (mEventListener != null){
                    // Passes the loaded AdZoneView itself to MoPub as the banner view to show.
                    mEventListener.onBannerLoaded(ad);
                }
            }
        };
    }

    /**
     * Translates an AdZone error into a MoPub code, with several AdZone codes sharing one result:
     * E_30402, E_30501 and E_30601 all become INTERNAL_ERROR, E_30401 and E_30500 become
     * UNSPECIFIED, and null or any unlisted code also yields UNSPECIFIED.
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

    private void requestAdZone(@NonNull String adZoneID){

        Log.d(TAG, "Request Ad from AdZone custom banner, version " + VERSION);

        // A loadAd call that throws is reported to MoPub as ADAPTER_CONFIGURATION_ERROR instead of
        // letting the exception escape loadBanner.
        try{
            mAdView.loadAd( adZoneID, createAdListener());
        } catch (Exception e) {
            Log.d(TAG, "Ad request rejected ");

            if (mEventListener != null) {
                mEventListener.onBannerFailed( MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR );
            }
        }
    }

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        mEventListener = customEventBannerListener;

        // A missing adZoneID key leaves this null, and it is passed on unchanged.
        String adZoneID = null;
        if (serverExtras.containsKey(ADZONE_ID)) {
            adZoneID = serverExtras.get(ADZONE_ID);
        }

        mAdView = new AdZoneView(context, null, AdZoneExpandableType.BANNER);
        // mEventListener is already stored at this point, which matters because the AdZone
        // listener reads that field when its callbacks fire.
        requestAdZone( adZoneID );
    }

    @Override
    protected void onInvalidate() {
        // The null guard lets onInvalidate run safely even if loadBanner never ran; any loaded ad
        // is cleared before the reference is dropped.
        if(mAdView != null){
            mAdView.clearAd();
        }
        mAdView = null;
    }
}
