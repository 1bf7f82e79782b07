/*
 * Adapts an AdZone rewarded request to MoPub's rewarded video contract, reporting through static
 * MoPubRewardedVideoManager calls keyed by this class and the zone id rather than through a stored
 * listener. loadWithSdkInitialized records the activity and zone id and starts a request via
 * AdZone.Rewarded. Its listener turns load, fail, click, collapse and reward callbacks into
 * manager events. hasVideoAvailable and showVideo read the stored request, so they depend on a
 * prior load, and onInvalidate drops the request and activity.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.RewardedAdRequestListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import java.util.Map;

public class AdZoneCustomRewardedVideo extends CustomEventRewardedVideo {
    private static final String ADZONE_ID = "adZoneID";
    private static final String VERSION = "1.2.1";

    private static final String TAG = "MoPub";

    private Activity mActivity;
    private AdRequest mAdRequest;
    /**
     * Zone id from the latest load; every manager callback uses it as the key, and each load
     * resets it to null first.
     */
    private String mAdZoneID;

    private RewardedAdRequestListener createAdListener(){
        return new RewardedAdRequestListener()
        {
            @Override
            public void OnClicked( AdRequest ad ){
                Log.d(TAG, "Rewarded Ad clicked");

                MoPubRewardedVideoManager.onRewardedVideoClicked(AdZoneCustomRewardedVideo.class, mAdZoneID);
            }

            @Override
            public void OnCollapsed( AdRequest ad ){
                Log.d(TAG, "Rewarded Ad closed");

                MoPubRewardedVideoManager.onRewardedVideoClosed(AdZoneCustomRewardedVideo.class, mAdZoneID);
            }

            @Override
            public void OnExpanded( AdRequest ad ){
            }

            @Override
            public void OnFailed( AdRequest ad, AdZoneError error ){
                Log.d(TAG, error.toString() + " Rewarded Ad failed.");

                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AdZoneCustomRewardedVideo.class,  mAdZoneID, getMoPubError(error));
            }

            @Override
            public void OnLoaded( AdRequest ad ) {
                Log.d(TAG, "Rewarded Ad loaded");
                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(AdZoneCustomRewardedVideo.class, mAdZoneID);
            }

            @Override
            public void shouldRewardUser(){
                Log.d(TAG, "Reward user ");
                // Completion is reported with MoPubReward.success carrying an empty label and an
                // amount of 0.
                MoPubRewardedVideoManager.onRewardedVideoCompleted(AdZoneCustomRewardedVideo.class, mAdZoneID, MoPubReward.success("", 0));
            }
        };
    }

    /**
     * Same mapping as the other AdZone adapters: null and unlisted codes fall back to UNSPECIFIED,
     * E_30400 gives ADAPTER_CONFIGURATION_ERROR, E_30403 SERVER_ERROR, E_30600 NO_CONNECTION, and
     * E_30402, E_30501 and E_30601 INTERNAL_ERROR.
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

    private void requestAdZoneRewarded(@NonNull String adZoneID){

        if (TextUtils.isEmpty( adZoneID )) {

            Log.d(TAG, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.toString() + " AdZone Ad unit ID is null or empty.");

            // This failure is keyed by getAdNetworkId(), which returns the previous request's ad
            // unit, or "" when no request exists, rather than by mAdZoneID.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AdZoneCustomRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        Log.d(TAG, "Request Rewarded ad from AdZone custom rewarded, version " +VERSION);
        mAdRequest =  AdZone.Rewarded(mActivity, adZoneID, createAdListener());
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        return false;
    }

    @Override
    @NonNull
    protected String getAdNetworkId() {
        // Returns the current request's ad unit, or an empty string before any request and after
        // onInvalidate, so the @NonNull result is never null.
        return mAdRequest!=null ? mAdRequest.getAdUnitID() : "";
    }

    @Override
    @Nullable
    protected LifecycleListener getLifecycleListener() {
        // Registers no lifecycle listener.
        return null;
    }

    @Override
    protected boolean hasVideoAvailable() {
        // True only when a request exists and the SDK reports it ready; showVideo uses this as its
        // gate.
        return mAdRequest != null && mAdRequest.isReadyToShow();
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        // Reset first so that a load without the adZoneID key does not reuse the previous id.
        mAdZoneID = null;
        mActivity = activity;

        if (serverExtras.containsKey(ADZONE_ID)) {
            mAdZoneID = serverExtras.get(ADZONE_ID);
        }

        requestAdZoneRewarded( mAdZoneID );
    }

    @Override
    protected void onInvalidate() {
        // Clearing the request makes hasVideoAvailable false, so a later showVideo reports
        // VIDEO_NOT_AVAILABLE.
        mAdRequest=null;
        mActivity=null;
    }

    @Override
    protected void showVideo() {
        // A ready request is shown; if Show() returns false, the manager gets VIDEO_PLAYBACK_ERROR
        // instead of a start event.
        if(hasVideoAvailable()) {
            Log.d(TAG, "Rewarded Ad available. Showing...");

            // When Show() cannot start the ad (its context is gone), a playback error is reported
            // in place of the start.
            if (mAdRequest.Show()) {
                MoPubRewardedVideoManager.onRewardedVideoStarted(AdZoneCustomRewardedVideo.class, mAdZoneID);
            } else {
                MoPubRewardedVideoManager.onRewardedVideoPlaybackError(AdZoneCustomRewardedVideo.class, mAdZoneID, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            }

        } else {

            // An unavailable video is reported as a playback error with VIDEO_NOT_AVAILABLE.
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(AdZoneCustomRewardedVideo.class, mAdZoneID, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
            Log.d(TAG, "Rewarded Ad is not available.");
        }
    }
}
