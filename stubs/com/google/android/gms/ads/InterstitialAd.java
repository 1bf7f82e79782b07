/*
 * Stand-in for Google Mobile Ads: an interstitial. loadAd reports, on the main looper, loaded (or
 * failed to load when a test has set MobileAds.failLoads); show reports opened then closed. It
 * shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored here, so loads work with no unit id, while the SDK requires one to be set before
     * loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /** Interstitials send no rewarded-video events. */
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        final boolean fail = MobileAds.failLoads;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) return;
                if (fail) {
                    adListener.onAdFailedToLoad(MobileAds.ERROR_NO_FILL);
                    return;
                }
                loaded = true;
                adListener.onAdLoaded();
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) return;
                adListener.onAdOpened();
                adListener.onAdClosed();
            }
        });
    }
}
