/*
 * Bridges a Presage SDK interstitial into MoPub's custom interstitial event. loadInterstitial
 * starts the SDK once, using the key from the server extras. It then creates a new interstitial,
 * registers this object as its callback and loads it. The Presage callbacks pass load, display,
 * dismissal and failure outcomes to the MoPub listener saved during loading, so loadInterstitial
 * must run before showInterstitial or any callback. onInvalidate destroys the current
 * interstitial.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import io.presage.Presage;
import io.presage.ads.PresageInterstitial;

import java.util.Map;

public class PresageMopubEvent extends CustomEventInterstitial
    implements PresageInterstitial.PresageInterstitialCallback {
  private static final String TAG = "OguryCustomEvent";

  /**
   * Static, so every instance shares it and the SDK is started once per class load; it stays false
   * when the key is missing, letting a later load try again.
   */
  private static Boolean oguryInitialized = false;

  private CustomEventInterstitialListener mopubListener;
  private PresageInterstitial oguryInterstitial;

  @Override
  protected void loadInterstitial(
      Context context,
      CustomEventInterstitialListener mopubListener,
      Map<String, Object> localExtras,
      Map<String, String> serverExtras) {

    this.mopubListener = mopubListener;

    // Only initialize Ogury once
    if (!oguryInitialized) {
      Log.i(TAG, "Initializing Ogury ...");

      // Check custom content and set the Ogury key
      if (!serverExtras.containsKey("key")) {
        Log.e(
            TAG,
            "Mopub configuration is missing ogury key!"
                + " Please add {\"key\": \"YOUR_PRESAGE_KEY\"} to Mopub custom content.");
        // Returning here leaves the flag false and creates no interstitial, so the next load
        // repeats the key check.
        mopubListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        return;
      }

      // Initialize the SDK
      Presage.getInstance().setContext(context);
      Presage.getInstance().start(serverExtras.get("key"));

      oguryInitialized = true;
    }

    Log.i(TAG, "Creating an Ogury interstitial ad ...");

    // Create an interstitial
    oguryInterstitial = new PresageInterstitial(context);

    // Bind this event as the interstitial's callback
    oguryInterstitial.setPresageInterstitialCallback(this);

    Log.i(TAG, "Loading an Ogury interstitial ad ...");

    // Load interstitial
    oguryInterstitial.load();
  }

  /* Mopub controls */

  @Override
  protected void showInterstitial() {
    // Relies on loadInterstitial having created the interstitial; an ad that is not ready is
    // reported to MoPub as an internal failure instead of being shown.
    if (!oguryInterstitial.canShow()) {
      Log.e(TAG, "Ogury interstitial ad is not ready yet!");
      mopubListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
    } else {
      Log.i(TAG, "Displaying an Ogury interstitial ad ...");
      oguryInterstitial.show();
    }
  }

  @Override
  protected void onInvalidate() {
    // Null when no load reached the creation step, for example after a missing key.
    if (oguryInterstitial != null) {
      oguryInterstitial.destroy();
    }
  }

  /* PresageInterstitialCallback */

  @Override
  public void onAdAvailable() {
    // Ad is available
    Log.i(TAG, "Ogury interstitial ad available.");
  }

  @Override
  public void onAdClosed() {
    // Ad has been displayed and is closed
    Log.i(TAG, "Ogury interstitial ad closed.");
    mopubListener.onInterstitialDismissed();
  }

  @Override
  public void onAdDisplayed() {
    // Ad was displayed
    Log.i(TAG, "Ogury interstitial ad shown.");
    mopubListener.onInterstitialShown();
  }

  @Override
  public void onAdError(int code) {
    // Ad reported an error
    Log.e(TAG, "Ogury interstitial ad error : " + code);
    // Every SDK error code becomes INTERNAL_ERROR; the numeric code survives only in the log line
    // above.
    mopubListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
  }

  @Override
  public void onAdLoaded() {
    // Interstitial Loaded
    Log.i(TAG, "Ogury interstitial ad loaded.");
    mopubListener.onInterstitialLoaded();
  }

  @Override
  public void onAdNotAvailable() {
    // No Ad
    Log.i(TAG, "Ogury interstitial ad failed to load (NO ADS)");
    // Unlike onAdError, an empty fill maps to NO_FILL, so MoPub sees no inventory rather than an
    // internal failure.
    mopubListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
  }
}
