/*
 * Adapts a WelreNex interstitial ad to MoPub's rewarded-video custom event. checkAndInitializeSdk
 * reads the placement id from the server extras and hands the optional demographics in the local
 * extras to AdEngine; if no placement id is present, it reports a configuration error instead.
 * loadWithSdkInitialized then builds a single WelreNexInterstitialAd whose listener posts each ad
 * event to the main thread and turns it into a MoPubRewardedVideoManager call keyed by the
 * placement id. showVideo presents the ad only once it reports loaded, and onInvalidate cancels
 * the ad and drops it. The pid, mContext and currentInterstitial fields carry state between these
 * calls, so initialization must run before a load.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.postitial.AdEngine;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

/**
 * WelreNex IMD rewarded videos for MoPub.
 */

public class WelreNexIMDRewardedVideo extends CustomEventRewardedVideo {

    /**
     * Age, gender and marital keys are read from the local extras; PID_KEY is read from the server
     * extras.
     */
    public static final String AGE_KEY = "age";
    public static final String PID_KEY = "PLACEMENT_ID";
    public static final String GENDER_KEY = "gender";
    public static final String MARITAL_KEY = "marital";

    private static final String TAG = WelreNexIMDRewardedVideo.class.getSimpleName();
    /**
     * Every MoPub callback is posted through this main-looper handler, so it runs on the main
     * thread whichever thread the ad SDK calls back on.
     */
    private static final Handler UI_THREAD_HANDLER = new Handler(Looper.getMainLooper());
    @NonNull
    private static final LifecycleListener lifecycleListener = new IMDLifecycleListener();
    /**
     * Null means no ad is held; set by loadWithSdkInitialized and cleared after a failed load or
     * by onInvalidate.
     */
    protected WelreNexInterstitialAd currentInterstitial;
    /**
     * Set by checkAndInitializeSdk; used as the ad network id and as the id in every MoPub
     * callback.
     */
    private String pid;
    /**
     * The launcher activity from initialization; the ad is built with this context, not with the
     * activity passed to the load.
     */
    private Context mContext;

    public WelreNexIMDRewardedVideo() {}

    /**
     * Each value is looked up and converted with toString; a missing key yields null, the
     * resulting exception is swallowed and the value stays null. Only non-empty values reach
     * AdEngine, so {age: 30} adds AGE "30" and skips gender and marital status.
     */
    private void addDemographics(Map<String, Object> localExtras) {
        String lexAge=null, lexGender=null, lexMaritalStatus=null;
        Log.d(TAG, "addDemographics");
        // A null map leaves all three values null, so nothing is added.
        if(localExtras != null) {
            try {
                lexAge = localExtras.get(AGE_KEY).toString();
            } catch (Exception e) {
            }
            try {
                lexGender = localExtras.get(GENDER_KEY).toString();
            } catch (Exception e) {
            }
            try {
                lexMaritalStatus = localExtras.get(MARITAL_KEY).toString();
            } catch (Exception e) {
            }
        }

        if (!TextUtils.isEmpty(lexAge)) {
            AdEngine.addUserData("AGE", lexAge);
        }
        if (!TextUtils.isEmpty(lexGender)) {
            AdEngine.addUserData("GENDER", lexGender);
        }
        if (!TextUtils.isEmpty(lexMaritalStatus)) {
            AdEngine.addUserData("MARITAL_STATUS", lexMaritalStatus);
        }
    }
    /**
     * This checks only that the key is present; a key mapped to null still passes and leaves pid
     * null.
     */
    private boolean extrasAreValid(final Map<String, String> extras) {
        return extras.containsKey(PID_KEY);
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
            @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> serverExtras) throws Exception {

        // The context is stored before validation, so it is set even when the extras are rejected.
        mContext = launcherActivity;

        Log.d(TAG, "checkAndInitializeSdk");
        boolean ans = false;
        if (extrasAreValid(serverExtras)) {

            pid = serverExtras.get(PID_KEY);
            addDemographics(localExtras);
            ans = true;
        } else {
            Log.e(TAG, "Invalid extras - Be sure you have an placement ID specified.");
            // The failure is posted to the main thread, and the method still returns false right
            // away.
            UI_THREAD_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    MoPubRewardedVideoManager.onRewardedVideoLoadFailure(
                            WelreNexIMDRewardedVideo.class,
                            WelreNexIMDRewardedVideo.class.getSimpleName(),
                            MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                }
            });

        }
        return ans;
    }

    @Override
    @NonNull
    protected String getAdNetworkId() {
        // Null until a checkAndInitializeSdk call has found a placement id.
        return pid;
    }

    @Override
    @NonNull
    public LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    @Override
    /**
     * Tells whether a loaded ad is ready to be shown.
     */
    public boolean hasVideoAvailable() {
        Log.d(TAG,"hasVideoAvailable");
        // Ready only when an ad exists and that ad reports it is loaded.
        return currentInterstitial != null ? currentInterstitial.isAdLoaded() : false;
    }

    @Override
    /**
     * Loads the ad. This should only be called if a video is not available.
     */
    protected void loadWithSdkInitialized(@NonNull Activity activity,
            @NonNull Map<String, Object> localExtras,
            @NonNull Map<String, String> serverExtras) throws Exception {
        Log.d(TAG,"loadWithSdkInitialized");

        // While an ad is held, a further load call does nothing, so no new load callback is
        // produced until the ad is cleared.
        if(currentInterstitial == null) {
            AdEventsListener listener = new AdEventsListener() {
                @Override
                public void adLoaded() {
                    Log.d(TAG, "adLoaded");
                    UI_THREAD_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(
                                    WelreNexIMDRewardedVideo.class, pid);
                        }
                    });
                }

                @Override
                public void adFailedToLoad() {
                    Log.d(TAG, "adFailedToLoad");
                    UI_THREAD_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(
                                    WelreNexIMDRewardedVideo.class,
                                    pid,
                                    MoPubErrorCode.NETWORK_NO_FILL);
                            // Clearing after the failure is reported lets the next load build a
                            // fresh ad.
                            currentInterstitial = null;
                        }
                    });
                }

                @Override
                public void adImpression() {
                    Log.d(TAG, "adImpression");
                    UI_THREAD_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            // Impressions are not reported to MoPub.
                        }
                    });
                }

                @Override
                public void adDismissed() {
                    Log.d(TAG, "adDismissed");
                    UI_THREAD_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            MoPubRewardedVideoManager.onRewardedVideoClosed
                                    (WelreNexIMDRewardedVideo.class, pid);
                        }
                    });
                }

                @Override
                public void videoStarted() {
                    Log.d(TAG, "videoStarted");
                    UI_THREAD_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            MoPubRewardedVideoManager.onRewardedVideoStarted(
                                    WelreNexIMDRewardedVideo.class, pid);
                        }
                    });
                }

                @Override
                public void videoCompleted(final boolean skipped) {
                    Log.d(TAG, "videoCompleted");

                    UI_THREAD_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            // A skipped video is reported only as closed, with no reward; a
                            // watched one is reported completed with a reward of amount 1.
                            if(skipped) {
                                MoPubRewardedVideoManager.onRewardedVideoClosed(
                                        WelreNexIMDRewardedVideo.class, pid);
                            } else {
                                MoPubRewardedVideoManager.onRewardedVideoCompleted(
                                        WelreNexIMDRewardedVideo.class, pid,
                                        MoPubReward.success("WelreNexIMDRewardedVideoCompleted", 1));
                            }
                        }
                    });
                }
            };
            // With a null pid no ad is built, and nothing is reported to MoPub from this path.
            if (pid != null) {
                currentInterstitial = new WelreNexInterstitialAd(mContext, pid, listener);
            }
        }
    }

    @Override
    /**
     * Called when this rewarded video is no longer being used, this is where
     * we should remove any listeners or cleanup any resources.
     */
    protected void onInvalidate() {
        // Cancel our ad when MoPub invalidates this rewarded video
        if (currentInterstitial != null) {
            // The ad is cancelled before the reference is dropped, and the null reference lets a
            // later load build a new ad.
            currentInterstitial.cancel();
            currentInterstitial = null;
        }
    }

    /**
     * Display a video after it has been loaded successfully.
     */
    @Override
    public void showVideo() {
        Log.d(TAG, "showVideo");

        if (hasVideoAvailable()) {
            if (currentInterstitial != null) {
                currentInterstitial.presentIfLoaded();
            }
        } else {
            // Showing too early only logs; no failure callback is sent to MoPub.
            MoPubLog.d("Attempted to show IMD rewarded video before it was available.");
        }
    }


    /**
     * Every callback is empty, so activity lifecycle events have no effect on the ad.
     */
    private static final class IMDLifecycleListener implements LifecycleListener {
        @Override
        public void onCreate(@NonNull Activity activity) {
        }

        @Override
        public void onStart(@NonNull Activity activity) {
        }

        @Override
        public void onPause(@NonNull Activity activity) {
        }

        @Override
        public void onResume(@NonNull Activity activity) {
        }

        @Override
        public void onRestart(@NonNull Activity activity) {
        }

        @Override
        public void onStop(@NonNull Activity activity) {
        }

        @Override
        public void onDestroy(@NonNull Activity activity) {
        }

        @Override
        public void onBackPressed(@NonNull Activity activity) {
        }
    }
}
