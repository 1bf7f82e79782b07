/*
 * Turns the creative's reward message into a listener call and then reveals the close button; the
 * ad type is set to REWARDED after the interstitial constructor runs.
 */
package com.renriria.sdk;

import android.webkit.WebView;

/**
 * Rewarded ad request: an interstitial whose close button waits for the creative's reward.
 */
public class RewardedAdRequest extends InterstitialAdRequest {

    RewardedAdRequest(WebView adView, String adUnitId, RewardedAdRequestListener adRequestListener) {
        super(adView, adUnitId, adRequestListener);
        adType = AdType.REWARDED;
    }

    /**
     * Called on the creative's reward message: the listener rewards the user, and the ad may now
     * be closed.
     */
    void rewardUser() {
        AdZoneLogger.sharedLogger().debug("RewardedAdRequest", "Reward granted by the creative");
        // A listener of another type is skipped, but the close button still appears.
        if (adRequestListener instanceof RewardedAdRequestListener) {
            ((RewardedAdRequestListener) adRequestListener).shouldRewardUser();
        }
        showCloseButton();
    }
}
