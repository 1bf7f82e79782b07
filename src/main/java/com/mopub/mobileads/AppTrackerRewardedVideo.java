/*
 * Connects the AppTracker SDK to MoPub's rewarded-video custom-event flow for one placement,
 * "reward". The SDK is started with the server-supplied api_key, and this instance is registered
 * as the module listener, so SDK callbacks arrive on the onModule methods below. Loading either
 * reports success at once when the placement is ready or asks the SDK to cache it; success then
 * comes from onModuleCached. Showing calls loadModule, and the loaded, clicked, closed and failed
 * callbacks are each forwarded to MoPubRewardedVideoManager, keyed by the api key.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.mopub.common.BaseLifecycleListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppTrackerRewardedVideo extends CustomEventRewardedVideo implements AppModuleListener {

    private static final String TAG = "AppTrackerRewardedVideo";
    private static final String ADAPTER_VERSION = "3.2";
    private static final String LOCATION_CODE = "reward";
    /**
     * Static flag read and set atomically by checkAndInitializeSdk; the constructor assigns a new
     * false flag to it.
     */
    private static AtomicBoolean sIsInitialized;
    private static final String API_KEY = "api_key";
    private Activity mActivity;
    private String mApiKey;

    public AppTrackerRewardedVideo() {
        sIsInitialized = new AtomicBoolean(false);
    }

    private void Log(String statement){
        MoPubLog.d(statement);
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
                                            @NonNull Map<String, Object> localExtras,
                                            @NonNull Map<String, String> serverExtras) throws Exception {
        /* Initialize SDK if necessary */
        boolean success = false;
        // getAndSet(true) returns the old value, so the body runs only when the flag was false.
        // The flag stays true afterward even if the key check below fails.
        if (!sIsInitialized.getAndSet(true)) {
            Log.i(TAG, "Adapter version - " + ADAPTER_VERSION);
            // A missing or empty api_key reports ADAPTER_CONFIGURATION_ERROR and leaves success
            // false, so the method returns false.
            if (!TextUtils.isEmpty(serverExtras.get(API_KEY))) {
                 mApiKey = serverExtras.get(API_KEY);
                 this.mActivity = launcherActivity;
                 AppTracker.setFramework("mopub");
                 // Registering this instance routes AppTracker module callbacks to the onModule
                 // methods below; onInvalidate clears the registration with null.
                 AppTracker.setModuleListener(this);
                 AppTracker.startSession(launcherActivity.getApplicationContext(), mApiKey);
                 success = true;
            } else {
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AppTrackerRewardedVideo.class, AppTrackerRewardedVideo.class.getSimpleName(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }
        return success;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        // The api key also serves as the ad network id passed with every MoPub callback in this
        // class.
        return mApiKey;
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return mLifecycleListener;
    }

    @Override
    protected boolean hasVideoAvailable() {
        return AppTracker.isAdReady(LOCATION_CODE);
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity,
                                          @NonNull Map<String, Object> localExtras,
                                          @NonNull Map<String, String> serverExtras) throws Exception {
        // The key is read again on each load, so mApiKey and mActivity follow the latest request;
        // showVideo later uses mActivity's application context.
        if(TextUtils.isEmpty(serverExtras.get(API_KEY))){
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AppTrackerRewardedVideo.class, AppTrackerRewardedVideo.class.getSimpleName(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mApiKey = serverExtras.get(API_KEY);
        this.mActivity = activity;

        // When the placement is already ready, success is reported immediately. Otherwise caching
        // is requested, and the outcome arrives through onModuleCached or onModuleFailed.
        if(AppTracker.isAdReady(LOCATION_CODE)){
            Log("loadWithSdkInitialized isAdReady true");
            Log("Ad available so trigger onRewardedVideoLoadSuccess");
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(AppTrackerRewardedVideo.class, mApiKey);
        } else {
            AppTracker.loadModuleToCache(activity.getApplicationContext(), LOCATION_CODE);
        }
    }

    @Override
    protected void onInvalidate() {
        AppTracker.setModuleListener(null);
    }

    @Override
    public void onModuleCached(String location) {
        Log("AppTracker Rewarded Video loaded successfully");
        Log("going to trigger onRewardedVideoLoadSuccess");
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(AppTrackerRewardedVideo.class, mApiKey);
    }

    @Override
    public void onModuleClicked(String location) {
        MoPubRewardedVideoManager.onRewardedVideoClicked(AppTrackerRewardedVideo.class, mApiKey);
    }

    @Override
    public void onModuleClosed(String location, boolean completed) {
        // Closed is always forwarded. Completion, and with it the reward, is reported only when
        // the SDK passes completed as true.
        MoPubRewardedVideoManager.onRewardedVideoClosed(AppTrackerRewardedVideo.class, mApiKey);
        if(completed){
            MoPubRewardedVideoManager.onRewardedVideoCompleted(AppTrackerRewardedVideo.class, mApiKey, MoPubReward.success("", 0));
        }
    }

    @Override
    public void onModuleFailed(String location, String error, boolean cached) {
        // Every failure maps to NETWORK_NO_FILL, whatever the error text or cached flag.
        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AppTrackerRewardedVideo.class, mApiKey, MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    public void onModuleLoaded(String location) {
        // The loaded callback follows the loadModule call in showVideo, so it is reported as
        // playback started.
        MoPubRewardedVideoManager.onRewardedVideoStarted(AppTrackerRewardedVideo.class, mApiKey);
    }

    @Override
    protected void showVideo() {
        // Readiness is checked again at show time; if the placement is no longer ready, a
        // NETWORK_NO_FILL playback error is reported instead of showing.
        if(hasVideoAvailable()){
            AppTracker.loadModule(mActivity.getApplicationContext(), LOCATION_CODE);
        } else {
            MoPubRewardedVideoManager.onRewardedVideoPlaybackError(AppTrackerRewardedVideo.class, mApiKey, MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    private LifecycleListener mLifecycleListener = new BaseLifecycleListener() {
        @Override
        public void onPause(@NonNull Activity activity) {
            super.onPause(activity);
        }

        @Override
        public void onResume(@NonNull Activity activity) {
            super.onResume(activity);
        }
    };
}
