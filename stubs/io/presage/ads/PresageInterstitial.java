/*
 * Stand-in for the Presage (Ogury) SDK's interstitial. load reports, on the main looper, available
 * then loaded (or not available when a test has set Presage.failLoads); show reports displayed
 * then closed. It shows nothing.
 */
package io.presage.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.Presage;

public class PresageInterstitial {

    public interface PresageInterstitialCallback {
        void onAdAvailable();
        void onAdNotAvailable();
        void onAdLoaded();
        void onAdClosed();
        /**
         * This stub never calls onAdError, since it has no error path; the real SDK reports its
         * errors here.
         */
        void onAdError(int code);
        void onAdDisplayed();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private PresageInterstitialCallback callback;
    private boolean loaded;

    /**
     * The context is ignored in this stub.
     */
    public PresageInterstitial(Context context) {
    }

    public void setPresageInterstitialCallback(PresageInterstitialCallback callback) {
        this.callback = callback;
    }

    public void load() {
        final boolean fail = Presage.failLoads;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (fail) {
                    callback.onAdNotAvailable();
                    return;
                }
                loaded = true;
                callback.onAdAvailable();
                callback.onAdLoaded();
            }
        });
    }

    public boolean canShow() {
        return loaded;
    }

    public void show() {
        loaded = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                callback.onAdDisplayed();
                callback.onAdClosed();
            }
        });
    }

    public void destroy() {
        callback = null;
        loaded = false;
    }
}
