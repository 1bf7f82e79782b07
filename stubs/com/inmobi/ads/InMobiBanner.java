/*
 * Stand-in for the InMobi SDK: a banner view (it shows nothing). load and requestAd report, on the
 * main looper, success (or failure, no fill, when a test has set InMobiSdk.failLoads).
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiBanner extends FrameLayout {

    public interface BannerAdRequestListener {
        void onAdRequestCompleted(InMobiAdRequestStatus status, InMobiBanner banner);
    }

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);
        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);
        void onAdDisplayed(InMobiBanner banner);
        void onAdDismissed(InMobiBanner banner);
        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);
        void onUserLeftApplication(InMobiBanner banner);
        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private BannerAdListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public static void requestAd(final Context context, final InMobiAdRequest request, final BannerAdRequestListener listener) {
        final boolean fail = InMobiSdk.failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    listener.onAdRequestCompleted(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL), null);
                } else {
                    listener.onAdRequestCompleted(new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR),
                            new InMobiBanner(context, request.placementId));
                }
            }
        });
    }

    /**
     * Extras are dropped here; InMobi sends them with the request.
     */
    public void setExtras(Map<String, String> extras) {
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored: a banner here never reloads itself, while InMobi's refreshes on a timer unless this
     * is turned off.
     */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setBannerSize(int width, int height) {
    }

    public void load() {
        final boolean fail = InMobiSdk.failLoads;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (fail) {
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
                } else {
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                }
            }
        });
    }
}
