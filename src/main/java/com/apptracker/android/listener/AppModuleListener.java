/*
 * AppModuleLoader and AppModuleActivity send these callbacks to AppTracker's module listener, and
 * only when one is set.
 */
package com.apptracker.android.listener;

/** Module (full-screen) ad events, each with the location the ad was asked for. */
public interface AppModuleListener {

	/** An ad was cached and can be shown. */
	void onModuleCached(String location);

	/** An ad is on screen. */
	void onModuleLoaded(String location);

	/**
	 * Sent after the click tracking URLs are fired and the link is opened.
	 */
	void onModuleClicked(String location);

	/** The ad was closed; completed when its video played to the end. */
	void onModuleClosed(String location, boolean completed);

	/** No ad; cached tells whether an ad is still cached for the location. */
	void onModuleFailed(String location, String error, boolean cached);
}
