/*
 * Callbacks for a native ad load: success with its ads, failure with a message, or a click.
 */
package com.apptracker.android.nativead;

public interface ATNativeListener {

	void onAdsLoaded(ATNativeAdCollection collection);

	void onAdsFailed(String errorMessage);

	void onAdClicked(ATNativeAd ad);
}
