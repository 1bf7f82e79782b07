/*
 * Stand-in for Google Mobile Ads: a rewarded video (MobileAds hands out the stand-in's one).
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Has no isLoaded, unlike the SDK's.
 */
public interface RewardedVideoAd {
    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    void show();
}
