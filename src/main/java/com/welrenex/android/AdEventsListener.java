/*
 * Lifecycle callbacks for one interstitial: load outcome, impression, dismissal, and video start
 * and completion with a skipped flag.
 */
package com.welrenex.android;

/**
 * The host's callbacks for one WelreNexInterstitialAd.
 */
public interface AdEventsListener {

    void adLoaded();

    void adFailedToLoad();

    void adImpression();

    void adDismissed();

    void videoStarted();

    /**
     * skipped is true when the video was closed before it finished, so no reward is due.
     */
    void videoCompleted(boolean skipped);
}
