/*
 * Fetches module ads through AppRequest and sends each one either into the on-disk cache or
 * straight to AppModuleActivity. Both paths share requestAd, which turns the answer into an AppAd
 * stamped with its fetch time or reports a named failure (network, no fill or data error) to
 * AppTracker's module listener. loadModule uses a cached ad first, deleting its file so it is
 * shown only once, and requests a new ad only when none is cached.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Loads module ads from the ad service: into the cache (loadModuleToCache) or onto the screen
 * (loadModule, which shows a cached ad when there is one), and reports to AppTracker's module
 * listener. Also the server-answer and link helpers the native ads use.
 */
public class AppModuleLoader {

	private static final String TAG = "AppModuleLoader";

	public static void openExternalURL(Context context, String url) {
		// An empty or null url opens nothing; when no app handles the link, it is only logged.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an Activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppLog.w(TAG, "no app opens " + url);
		}
	}

	public static boolean canOpenDeeplink(Context context, String uri) {
		// True only when some installed app resolves the VIEW intent for the uri.
		return !TextUtils.isEmpty(uri)
				&& new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).resolveActivity(context.getPackageManager()) != null;
	}

	public static void trackAppInstall(String url) {
		AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[] { url });
	}

	/** The answer is a JSON object keyed by location; this gives the location's content, or null. */
	public static String getContentFromResponse(ArrayList<String> response, String location) {
		try {
			// The lines are rejoined with newlines, so a multi-line JSON answer parses as one
			// object; a missing key gives null, and an answer that fails to parse is logged and
			// gives null.
			return new JSONObject(TextUtils.join("\n", response)).optString(location, null);
		} catch (Exception e) {
			AppLog.e(TAG, "bad answer: " + e);
			return null;
		}
	}

	/** The URLs to fire before the native ads are asked for. */
	public static List<String> parseAcArrayFromServerData(Context context, JSONObject json) {
		// A missing or non-array "ac" value is passed on as null to jsonArrayToArrayList.
		return AppAd.jsonArrayToArrayList(json.optJSONArray("ac"));
	}

	public static void loadModuleToCache(final Context context, final String location) {
		requestAd(context, location, new AdHandler() {
			public void onAd(AppAd ad) {
				File file = AppModuleCache.getFileName(location, ad, AppModuleCache.FILE_TYPE_AD);
				// The listener hears of the cache only after the ad is saved; a failed save is
				// reported as "cache error".
				if (AppModuleCache.saveEncryptedAd(file, ad)) {
					AppModuleListener listener = AppTracker.getModuleListener();
					if (listener != null) {
						listener.onModuleCached(location);
					}
				} else {
					failed(location, "cache error");
				}
			}
		});
	}

	public static void loadModule(final Context context, final String location) {
		AppAd cached = AppModuleCache.getAvailableAdFromCache(location);
		if (cached != null) {
			// The cached file is deleted before the ad is shown, so the same cached ad is not
			// shown twice.
			AppModuleCache.getFileName(location, cached, AppModuleCache.FILE_TYPE_AD).delete();
			AppModuleActivity.show(context, location, cached);
			return;
		}
		requestAd(context, location, new AdHandler() {
			public void onAd(AppAd ad) {
				AppModuleActivity.show(context, location, ad);
			}
		});
	}

	private interface AdHandler {
		void onAd(AppAd ad);
	}

	private static void requestAd(Context context, final String location, final AdHandler handler) {
		// Every answer ends in exactly one of handler.onAd or failed.
		AppRequest.requestModule(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), location,
				new AppListener() {
					public void onServerSync(ArrayList<String> response) {
						if (response == null) {
							failed(location, "network unavailable");
							return;
						}
						String json = getContentFromResponse(response, location);
						// An empty or absent entry for the location means the server had no ad for
						// it.
						if (TextUtils.isEmpty(json)) {
							failed(location, "no fill");
							return;
						}
						AppAd ad;
						try {
							// A parse exception and a null from createWithJsonData both count as a
							// data error.
							ad = AppAd.createWithJsonData(new JSONObject(json));
						} catch (Exception e) {
							ad = null;
						}
						if (ad == null) {
							failed(location, "data error");
						} else {
							// The time stamp is set when the answer arrives, before the ad is
							// cached or shown.
							ad.setTimeStamp(System.currentTimeMillis());
							handler.onAd(ad);
						}
					}
				});
	}

	private static void failed(String location, String error) {
		AppLog.ue(location + ": " + error);
		AppModuleListener listener = AppTracker.getModuleListener();
		if (listener != null) {
			// The failure is logged first, then reported with AppTracker.isAdReady evaluated for
			// the location at the time of failure.
			listener.onModuleFailed(location, error, AppTracker.isAdReady(location));
		}
	}
}
