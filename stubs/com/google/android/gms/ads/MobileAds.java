/*
 * Stand-in for Google Mobile Ads: the entry point that hands out the rewarded video. A rewarded
 * load reports, on the main looper, loaded (or failed to load when a test has set failLoads); show
 * reports opened, started, rewarded, then closed. It shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {

    /** Set by a test: later loads fail (no fill). */
    public static volatile boolean failLoads;

    static final int ERROR_NO_FILL = 3;

    /**
     * Each call makes a new ad here, while the SDK returns one shared instance.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new StandInRewardedVideoAd();
    }

    private static class StandInRewardedVideoAd implements RewardedVideoAd {
        private final Handler main = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void resume(Context context) {
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void destroy(Context context) {
            listener = null;
            loaded = false;
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            final boolean fail = failLoads;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) return;
                    if (fail) {
                        listener.onRewardedVideoAdFailedToLoad(ERROR_NO_FILL);
                        return;
                    }
                    loaded = true;
                    listener.onRewardedVideoAdLoaded();
                }
            });
        }

        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) return;
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    // The reward carries no type or amount here, unlike the SDK's, which reports
                    // what the ad unit grants.
                    listener.onRewarded(new RewardItem() {
                    });
                    listener.onRewardedVideoAdClosed();
                }
            });
        }
    }
}
