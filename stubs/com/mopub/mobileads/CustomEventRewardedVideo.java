/*
 * Stand-in for the MoPub SDK: the base class of a rewarded-video custom event. The host (MoPub,
 * here the example or a test) calls these methods; the event reports through the static
 * MoPubRewardedVideoManager.
 */
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.LifecycleListener;

import java.util.Map;

public abstract class CustomEventRewardedVideo {

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity,
            Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception;

    protected abstract String getAdNetworkId();

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract boolean hasVideoAvailable();

    protected abstract void loadWithSdkInitialized(Activity activity,
            Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception;

    protected abstract void onInvalidate();

    protected abstract void showVideo();
}
