/*
 * Keeps the SDK's settings and listeners in static fields that every caller in the process shares,
 * and hands module work to AppModuleLoader and AppModuleCache. AppRequest reads the server URL,
 * framework and session store from here each time it builds a query, so they must be set before a
 * request for it to carry them; a null one is left out of the URL. startSession stores the API key
 * and readies the cache, so it comes before isAdReady or any load.
 */
package com.apptracker.android.track;

import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppModuleCache;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATNativeListener;

/**
 * The SDK's facade. startSession comes first; then module ads are cached (loadModuleToCache) and
 * shown (loadModule), reporting to the module listener. setServerUrl points the SDK at its ad service.
 */
public class AppTracker {

	/**
	 * Read on every request; nothing here checks that it is set.
	 */
	private static String serverUrl;
	private static String apiKey;
	private static String framework;
	private static String sessionStore;
	private static AppModuleListener moduleListener;
	private static ATNativeListener nativeListener;

	public static void startSession(Context context, String apiKey) {
		AppTracker.apiKey = apiKey;
		// Passes the application context, so the cache keeps no activity alive.
		AppModuleCache.init(context.getApplicationContext());
		// Runs on the calling thread, during each startSession.
		AppModuleCache.deleteInvalidVideos();
	}

	public static void loadModuleToCache(Context context, String location) {
		AppModuleLoader.loadModuleToCache(context, location);
	}

	public static void loadModule(Context context, String location) {
		AppModuleLoader.loadModule(context, location);
	}

	public static boolean isAdReady(String location) {
		// Only looks in the cache and never starts a load, so loadModuleToCache has to run first
		// for this to become true.
		return AppModuleCache.getAvailableAdFromCache(location) != null;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static void setServerUrl(String serverUrl) {
		AppTracker.serverUrl = serverUrl;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static String getFramework() {
		return framework;
	}

	public static void setFramework(String framework) {
		AppTracker.framework = framework;
	}

	public static String getSessionStore() {
		return sessionStore;
	}

	public static void setSessionStore(String sessionStore) {
		AppTracker.sessionStore = sessionStore;
	}

	public static AppModuleListener getModuleListener() {
		return moduleListener;
	}

	/**
	 * One listener for the whole process; a second call replaces the first.
	 */
	public static void setModuleListener(AppModuleListener moduleListener) {
		AppTracker.moduleListener = moduleListener;
	}

	public static ATNativeListener getNativeListener() {
		return nativeListener;
	}

	public static void setNativeListener(ATNativeListener nativeListener) {
		AppTracker.nativeListener = nativeListener;
	}
}
