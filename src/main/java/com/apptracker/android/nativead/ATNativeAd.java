/*
 * Turns a server JSON response into native ad objects, loads them through a two-stage request, and
 * ties one ad to a view tree so that clicks and impressions get tracked. loadAds may first send a
 * once-a-day preliminary request and fire the URLs it returns. It then calls requestAds, which
 * uses the static requestPending flag to drop overlapping calls and parses the response through
 * parseAds into the listener's collection or a failure message. registerViewForInteraction gathers
 * the root view and all its descendants, attaches one click/touch listener to them, and starts a
 * ViewWatcher whose visibility callback fires impression URLs. Ownership is recorded in a static
 * weak map, so a second ad that registers the same root view first unregisters the previous owner.
 */
package com.apptracker.android.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.track.AppTrackerService;
import com.apptracker.android.util.AppDeviceParameters;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ATNativeAd can be either a video ad or a regular ad. ATNativeAd objects are
 * obtained from ATNativeAdCollection and they are mostly immutable, except for
 * state that is associated with it, such as being registered for interaction
 * with a view (such as the ad container) or keeping track of being previously
 * shown (not tracked on the client side).
 */
public class ATNativeAd {

	/**
	 * Callback for downloadImage, run from onPostExecute on the main thread; the bitmap is null
	 * whenever fetching or decoding failed.
	 */
	public static interface DownloadTaskListener {
		public void onDownloadCompleted(Bitmap bitmap);
	}

	/**
	 * The constructor reads the video-tracking keys inside the nested "video" object and all other
	 * keys from the ad object itself.
	 */
	static final String APP_DETECTED_OPEN_KEY = "appDetectedOpen";
	static final String APP_DETECTED_TIME_KEY = "appDetectedTime";
	static final String APP_DETECTED_TRACKING_URL_KEY = "appDetectedTrackingUrl";
	static final String CLICK_TRACKING_URLS_KEY = "clickTrackingUrls";
	static final String CLICK_URL_KEY = "clickUrl";
	static final String DURATION_KEY = "duration";

	static final String ICON_URL_KEY = "iconUrl";
	static final String IMAGE_URL_LANDSCAPE_KEY = "imageUrlLandscape";
	static final String IMAGE_URL_PORTRAIT_KEY = "imageUrlPortrait";
	static final String IMPRESSION_URLS_KEY = "impressionUrls";// server sent impression urls

	static final String MARKETPLACE_APP_ID_KEY = "marketplaceAppId";
	static final String MEDIA_ACCEPT_INVITATION_URLS_KEY = "mediaAcceptInvitationUrls";// server sent mediaAcceptInvitationUrls
	static final String MEDIA_END_URLS_KEY = "mediaEndUrls";
	static final String MEDIA_EXIT_FULLSCREEN_URLS_KEY = "mediaExitFullscreenUrls";// server sent mediaExitFullscreenUrls

	static final String MEDIA_FULLSCREEN_URLS_KEY = "mediaFullscreenUrls";// server sent mediaFullscreenUrls

	static final String MEDIA_MUTE_URLS_KEY = "mediaMuteUrls";
	static final String MEDIA_PAUSE_URLS_KEY = "mediaPauseUrls";
	static final String MEDIA_PROGRESS_25_URLS_KEY = "mediaProgress25Urls";
	static final String MEDIA_PROGRESS_50_URLS_KEY = "mediaProgress50Urls";
	static final String MEDIA_PROGRESS_75_URLS_KEY = "mediaProgress75Urls";
	static final String MEDIA_REPLAY_URLS_KEY = "mediaReplayUrls";
	static final String MEDIA_RESUME_URLS_KEY = "mediaResumeUrls";// server sent mediaResumeUrls
	static final String MEDIA_SKIP_URLS_KEY = "mediaSkipUrls";

	// video tracking
	static final String MEDIA_START_URLS_KEY = "mediaStartUrls";
	static final String MEDIA_TYPE_KEY = "mediaType";
	static final String MEDIA_UNMUTE_URLS_KEY = "mediaUnmuteUrls";// server sent mediaUnmuteUrls
	static final String MEDIA_URL_KEY = "mediaUrl";

	static final String TEXT_CALL_TO_ACTION_KEY = "textCallToAction";
	static final String TEXT_DESCRIPTION_KEY = "textDescription";
	static final String TEXT_TITLE_KEY = "textTitle";
	// object keys
	static final String VIDEO_KEY = "video";
	/**
	 * Event codes compared by doTrackEvent, one per URL list (0 through 13); the fields are public
	 * and not final, so doTrackEvent matches whatever values they hold at call time.
	 */
	public static int ATNativeAdTrackAcceptInvitation = 12;

	// video tracking eventsCodes
	public static int ATNativeAdTrackStart = 0;
	public static int ATNativeAdTrackProgress25 = 1;
	public static int ATNativeAdTrackProgress50 = 2;
	public static int ATNativeAdTrackProgress75 = 3;
	public static int ATNativeAdTrackEnd = 4;
	public static int ATNativeAdTrackMute = 5;
	public static int ATNativeAdTrackUnmute = 6;
	public static int ATNativeAdTrackPause = 7;
	public static int ATNativeAdTrackResume = 8;
	public static int ATNativeAdTrackReplay = 9;
	public static int ATNativeAdTrackFullscreen = 10;
	public static int ATNativeAdTrackExitFullscreen = 11;

	public static int ATNativeAdTrackSkip = 13;

	/**
	 * Shared by every request in the process: requestAds sets it before sending and the request
	 * callback clears it, so a requestAds call in between is dropped with a warning rather than
	 * queued.
	 */
	static boolean requestPending = false;

	// the ad that currently owns each registered view
	private static WeakHashMap<View, WeakReference<ATNativeAd>> viewOwners = new WeakHashMap<View, WeakReference<ATNativeAd>>();

	/**
	 * Fetches one image URL in the background and hands the result to the listener on the main
	 * thread.
	 */
	private static class DownloadMediaTask extends AsyncTask<String, Void, Bitmap> {

		private DownloadTaskListener listener;

		public DownloadMediaTask(DownloadTaskListener listener) {
			this.listener = listener;
		}

		/**
		 * Every exception is swallowed and gives null, and decodeStream also returns null for data
		 * it cannot decode, so listeners must accept null; the connection is disconnected in
		 * finally on both paths.
		 */
		private Bitmap loadBitmap(String url) {
			Bitmap bitmap = null;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				InputStream is = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return bitmap;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Only the first argument is used; downloadBitmap always passes exactly one URL.
			return loadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (listener != null) {
				listener.onDownloadCompleted(bitmap);
			}
		}
	}

	/**
	 * A new instance is made for each registration and shared by every view in the registered
	 * tree; it is an inner class so it can read clickUrl and pass the owning ad on.
	 */
	private class ViewClickTouchListener implements View.OnClickListener, View.OnTouchListener {

		@Override
		public void onClick(View v) {
			// The click URL opens first, then handleClick sends click tracking and notifies the
			// listener stored in AppTracker by loadAds, not a listener held by this ad.
			AppModuleLoader.openExternalURL(v.getContext(), clickUrl);
			handleClick(v.getContext(), AppTracker.getNativeListener(), ATNativeAd.this);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && registeredView != null) {
			}
			// With no userTouchListener this returns false, leaving the touch unconsumed so the
			// view's own click handling still reaches onClick.
			boolean passOn = userTouchListener != null ? userTouchListener.onTouch(v, event) : false;
			AppLog.d("", Triple.decode("") + v + ATNativeAdOptions.decode("") + passOn);
			return passOn;
		}

	}

	/**
	 * A null or empty URL starts no task, so the listener is never called in that case.
	 */
	private static void downloadBitmap(String url, DownloadTaskListener listener) {
		if (url != null && !"".equals(url)) {
			DownloadMediaTask task = new DownloadMediaTask(listener);
			task.execute(url);
		}
	}

	/**
	 * Defaults come from the constructor and may be replaced by server values; handleClick copies
	 * them into the service intent on the first click.
	 */
	boolean appDetectedOpen;
	String appDetectedTrackingUrl;

	int appDetectedTime;

	/**
	 * One-shot flags for this instance: trackImpressions and handleClick send their URLs only
	 * while the matching flag is false, and nothing here resets them.
	 */
	boolean impressionsTracked;

	boolean clickTracked;

	/**
	 * Both are created in registerViews; unregisterView stops and clears the watcher.
	 */
	ViewClickTouchListener clickListener;

	ViewWatcher viewWatcher;
	String callToAction;
	String clickUrl;
	List<String> clickTrackingUrls;
	String description;

	int duration;

	String iconUrl;

	String imageUrlLandscape;

	String imageUrlPortrait;

	/**
	 * Each URL list stays null when its key is absent, and fireTrackingUrls and trackImpressions
	 * treat null as nothing to send.
	 */
	List<String> impressionUrls;
	String marketplaceAppId;

	List<String> mediaAcceptInvitationUrls;
	List<String> mediaEndUrls;
	List<String> mediaExitFullscreenUrls;
	List<String> mediaFullscreenUrls;
	List<String> mediaMuteUrls;
	List<String> mediaPauseUrls;
	List<String> mediaProgress25Urls;
	List<String> mediaProgress50Urls;
	List<String> mediaProgress75Urls;
	List<String> mediaReplayUrls;
	List<String> mediaResumeUrls;

	List<String> mediaSkipUrls;

	// video tracking
	List<String> mediaStartUrls;

	String mediaType;
	List<String> mediaUnmuteUrls;
	String mediaUrl;
	String title;
	/**
	 * registeredView is the root passed at registration and the key in viewOwners; registeredViews
	 * holds every view that got listeners, so clearViewListeners can detach them later.
	 */
	private View registeredView;
	private List<View> registeredViews = new ArrayList<View>();

	private View.OnTouchListener userTouchListener;

	/**
	 * Reads only keys that are present. A JSONException, such as a value of the wrong type, stops
	 * parsing at that point and nulls title, which parseAds treats as a rejected ad; an ad without
	 * textTitle is rejected the same way.
	 */
	public ATNativeAd(JSONObject jobj) {
		appDetectedTrackingUrl = "";
		// 60*60*24*30 = 2,592,000; kept unless the server sends appDetectedTime.
		appDetectedTime = 60 * 60 * 24 * 30;
		appDetectedOpen = false;
		impressionsTracked = false;
		clickTracked = false;

		try {
			if (jobj.has(TEXT_TITLE_KEY)) {
				this.title = jobj.getString(TEXT_TITLE_KEY);
			}
			if (jobj.has(TEXT_DESCRIPTION_KEY)) {
				this.description = jobj.getString(TEXT_DESCRIPTION_KEY);
			}
			if (jobj.has(TEXT_CALL_TO_ACTION_KEY)) {
				this.callToAction = jobj.getString(TEXT_CALL_TO_ACTION_KEY);
			}
			if (jobj.has(MEDIA_TYPE_KEY)) {
				this.mediaType = jobj.getString(MEDIA_TYPE_KEY);
				// Video fields are parsed only when mediaType is exactly "Video" (case-sensitive)
				// and a "video" object exists; otherwise the image URLs stay null and duration
				// stays 0.
				if ("Video".equals(mediaType)) {
					// parse video json
					if (jobj.has(VIDEO_KEY)) {
						JSONObject jvideo = jobj.getJSONObject(VIDEO_KEY);
						if (jvideo.has(DURATION_KEY)) {
							this.duration = jvideo.getInt(DURATION_KEY);
						}
						if (jvideo.has(IMAGE_URL_LANDSCAPE_KEY)) {
							this.imageUrlLandscape = jvideo.getString(IMAGE_URL_LANDSCAPE_KEY);
						}
						if (jvideo.has(IMAGE_URL_PORTRAIT_KEY)) {
							this.imageUrlPortrait = jvideo.getString(IMAGE_URL_PORTRAIT_KEY);
						}
						if (jvideo.has(MEDIA_START_URLS_KEY)) {
							this.mediaStartUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_START_URLS_KEY));
						}
						if (jvideo.has(MEDIA_PROGRESS_25_URLS_KEY)) {
							this.mediaProgress25Urls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_PROGRESS_25_URLS_KEY));
						}
						if (jvideo.has(MEDIA_PROGRESS_50_URLS_KEY)) {
							this.mediaProgress50Urls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_PROGRESS_50_URLS_KEY));
						}
						if (jvideo.has(MEDIA_PROGRESS_75_URLS_KEY)) {
							this.mediaProgress75Urls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_PROGRESS_75_URLS_KEY));
						}
						if (jvideo.has(MEDIA_END_URLS_KEY)) {
							this.mediaEndUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_END_URLS_KEY));
						}
						if (jvideo.has(MEDIA_MUTE_URLS_KEY)) {
							this.mediaMuteUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_MUTE_URLS_KEY));
						}
						if (jvideo.has(MEDIA_UNMUTE_URLS_KEY)) {
							this.mediaUnmuteUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_UNMUTE_URLS_KEY));
						}
						if (jvideo.has(MEDIA_PAUSE_URLS_KEY)) {
							this.mediaPauseUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_PAUSE_URLS_KEY));
						}
						if (jvideo.has(MEDIA_RESUME_URLS_KEY)) {
							this.mediaResumeUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_RESUME_URLS_KEY));
						}
						if (jvideo.has(MEDIA_REPLAY_URLS_KEY)) {
							this.mediaReplayUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_REPLAY_URLS_KEY));
						}
						if (jvideo.has(MEDIA_FULLSCREEN_URLS_KEY)) {
							this.mediaFullscreenUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_FULLSCREEN_URLS_KEY));
						}
						if (jvideo.has(MEDIA_EXIT_FULLSCREEN_URLS_KEY)) {
							this.mediaExitFullscreenUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_EXIT_FULLSCREEN_URLS_KEY));
						}
						if (jvideo.has(MEDIA_ACCEPT_INVITATION_URLS_KEY)) {

							this.mediaAcceptInvitationUrls = AppAd
									.jsonArrayToArrayList(jvideo
											.getJSONArray(MEDIA_ACCEPT_INVITATION_URLS_KEY));
						}
						if (jvideo.has(MEDIA_SKIP_URLS_KEY)) {
							this.mediaSkipUrls = AppAd.jsonArrayToArrayList(jvideo
									.getJSONArray(MEDIA_SKIP_URLS_KEY));
						}
					}
				}
			}
			if (jobj.has(MEDIA_URL_KEY)) {
				this.mediaUrl = jobj.getString(MEDIA_URL_KEY);
			}
			if (jobj.has(ICON_URL_KEY)) {
				this.iconUrl = jobj.getString(ICON_URL_KEY);
			}
			if (jobj.has(MARKETPLACE_APP_ID_KEY)) {
				this.marketplaceAppId = jobj.getString(MARKETPLACE_APP_ID_KEY);
			}
			// tracking
			if (jobj.has(CLICK_URL_KEY)) {
				this.clickUrl = jobj.getString(CLICK_URL_KEY);
			}
			if (jobj.has(IMPRESSION_URLS_KEY)) {
				this.impressionUrls = AppAd.jsonArrayToArrayList(jobj
						.getJSONArray(IMPRESSION_URLS_KEY));
			}
			if (jobj.has(CLICK_TRACKING_URLS_KEY)) {
				this.clickTrackingUrls = AppAd.jsonArrayToArrayList(jobj
						.getJSONArray(CLICK_TRACKING_URLS_KEY));
			}
			if (jobj.has(APP_DETECTED_TRACKING_URL_KEY)) {
				this.appDetectedTrackingUrl = jobj.getString(APP_DETECTED_TRACKING_URL_KEY);
			}
			if (jobj.has(APP_DETECTED_OPEN_KEY)) {
				// Only the integer 1 counts as true, so 0 or 2 give false; a value that cannot be
				// read as an int throws and invalidates the ad.
				this.appDetectedOpen = jobj.getInt(APP_DETECTED_OPEN_KEY) == 1;
			}
			if (jobj.has(APP_DETECTED_TIME_KEY)) {
				this.appDetectedTime = jobj.getInt(APP_DETECTED_TIME_KEY);
			}

		} catch (JSONException e) {
			// Clearing title makes parseAds drop this ad even if a title was parsed before the
			// failure.
			AppLog.e("", ATNativeAdOptions.decode("") + e);
			this.title = null;
		}
	}

	/**
	 * Handles two optional sections, each in its own try, so a failure in one does not skip the
	 * other. The first hands a session-store string to AppTracker. The second walks an array of
	 * entries; for each entry whose package is installed or whose deep link can open, it reports
	 * the URL through trackAppInstall. An exception inside the loop stops the remaining entries.
	 */
	private static void handleTrackingData(Context context, JSONObject jobj) {
		if (jobj.has(ATNativeAdOptions.decode(""))) {
			try {
				JSONObject jdata = jobj.getJSONObject(AppWakeLock.decode(""));
				String sessionStore = jdata.getString(ATNativeAdOptions.decode(""));
				if (sessionStore != null) {
					AppTracker.setSessionStore(sessionStore);
				}
			} catch (Exception e) {
				AppLog.e("", AppWakeLock.decode("") + e);
			}
		}

		if (jobj.has(ATNativeAdOptions.decode(""))) {
			try {
				JSONArray ar = jobj.getJSONArray(AppWakeLock.decode(""));
				for (int i = 0; i < ar.length(); i++) {
					JSONObject ref = ar.getJSONObject(i);
					String deepLink = ref.getString(ATNativeAdOptions.decode(""));
					String url = ref.getString(AppWakeLock.decode(""));
					String appId = ref.getString(MARKETPLACE_APP_ID_KEY);
					if (AppDeviceParameters.isPackageInstalled(context, appId)
							|| AppModuleLoader.canOpenDeeplink(context, deepLink)) {
						AppModuleLoader.trackAppInstall(url);
					}
				}
			} catch (Exception e) {
				AppLog.e("", ATNativeAdOptions.decode("") + e);
			}
		}
	}

	/**
	 * Checks the first entry of an optional array before anything else: if its deep link opens or
	 * its package is installed, it reports the install and returns an empty list, which requestAds
	 * turns into "no fill". Errors in that check are ignored and parsing goes on. The method then
	 * logs any server message, handles tracking data and builds ads, skipping those with a null
	 * title. A missing or unreadable ad array returns null.
	 */
	private static List<ATNativeAd> parseAds(Context context, JSONObject jresponse) {
		AppLog.i("", AppWakeLock.decode(""));

		if (jresponse.has(ATNativeAdOptions.decode(""))) {
			try {
				JSONArray ar = jresponse.getJSONArray(AppWakeLock.decode(""));
				JSONObject ref = ar.getJSONObject(0);
				String deepLink = ref.getString(ATNativeAdOptions.decode(""));
				AppLog.i("", AppWakeLock.decode("") + deepLink);

				String url = ref.getString(ATNativeAdOptions.decode(""));
				String appId = ref.getString(MARKETPLACE_APP_ID_KEY);
				if (AppModuleLoader.canOpenDeeplink(context, deepLink)
						|| AppDeviceParameters.isPackageInstalled(context, appId)) {
					AppModuleLoader.trackAppInstall(url);
					return new ArrayList<ATNativeAd>();
				}
			} catch (Exception e) {

			}
		}

		logAdResponse(context, jresponse);

		handleTrackingData(context, jresponse);

		List<ATNativeAd> ads = new ArrayList<ATNativeAd>();
		try {
			JSONArray jads = jresponse.getJSONArray(AppWakeLock.decode(""));
			int len = jads.length();
			for (int i = 0; i < len; i++) {
				JSONObject jobj = jads.getJSONObject(i);
				ATNativeAd ad = new ATNativeAd(jobj);
				AppLog.d("", ATNativeAdOptions.decode("") + ad.toString());
				// ad is never null after construction, so the title test is what filters.
				if (ad != null && ad.title != null) {
					ads.add(ad);
				}
			}
		} catch (JSONException e) {
			AppLog.e("", AppWakeLock.decode(""));
			// requestAds reports null and an empty list the same way, as "no fill".
			ads = null;
		}

		return ads;
	}

	/**
	 * Removes the listeners from every view attached by attachClickListeners and empties the list,
	 * so the next registration starts with no stale views.
	 */
	private void clearViewListeners() {
		for (View view : registeredViews) {
			view.setOnClickListener(null);
			view.setOnTouchListener(null);
		}
		registeredViews.clear();
	}

	private static void notifyAdsLoaded(ATNativeListener listener, ATNativeAdCollection collection) {
		AppLog.ui(AppWakeLock.decode(""));
		if (listener != null) {
			listener.onAdsLoaded(collection);
		}
	}

	/**
	 * Shows an optional server message through AppLog.ui; any parse error is ignored and does not
	 * affect ad parsing.
	 */
	private static void logAdResponse(Context context, JSONObject jresponse) {
		if (jresponse.has(AppWakeLock.decode(""))) {
			try {
				JSONObject jdata = jresponse.getJSONObject(ATNativeAdOptions.decode(""));
				String message = jdata.getString(AppWakeLock.decode(""));
				if (message != null) {
					AppLog.ui(message);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stores the listener in AppTracker first, so later clicks reach it. A preliminary request
	 * runs only when the stored timestamp is 0 or more than 86,400,000 ms (24 h) old. For example,
	 * a call 23 hours after the stored time goes straight to requestAds. The new timestamp is
	 * committed before the request goes out.
	 */
	public static void loadAds(final Context context, final ATNativeListener listener,
			final ATNativeAdOptions options) {
		AppLog.ui(AppWakeLock.decode(""));
		AppTracker.setNativeListener(listener);

		final SharedPreferences sp = context.getSharedPreferences(ATNativeAdOptions.decode(""),
				Context.MODE_PRIVATE);
		long lastRequest = sp.getLong(AppWakeLock.decode(""), 0);

		if (lastRequest == 0 || System.currentTimeMillis() - lastRequest > 24 * 60 * 60 * 1000) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(ATNativeAdOptions.decode(""), System.currentTimeMillis());
			editor.commit();

			// Every outcome of this callback ends in requestAds except a failure to parse the
			// JSON, which reports "data error" and requests no ads.
			AppRequest.requestAc(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), "native", new AppListener() {
				public void onServerSync(ArrayList<String> response) {
					if (response != null) {
						String json = AppModuleLoader.getContentFromResponse(response, "native");
						if (json != null && json.length() != 0) {
							if (json.length() > 0) {
								try {
									JSONObject jresponse = new JSONObject(json);
									List<String> acList = AppModuleLoader
											.parseAcArrayFromServerData(context, jresponse);
									// The returned URLs go out as one AppTrackTask batch, and
									// requestAds runs from that task's completion listener, so ads
									// are requested only after the tracking task reports back,
									// whatever its response.
									if (acList != null && acList.size() > 0) {
										AppRequest.AppTrackTask task = new AppRequest.AppTrackTask();
										task.setListener(new AppListener() {
											public void onServerSync(ArrayList<String> response) {
												requestAds(context, listener, options);
											}
										});
										AppRequest.launchTask(task,
												acList.toArray(new String[0]));
									} else {
										requestAds(context, listener, options);
									}
								} catch (Exception e) {
									onAdsFailed(listener, "data error");
								}
							}
						} else {
							requestAds(context, listener, options);
						}
					} else {
						requestAds(context, listener, options);
					}
				}
			});
		} else {
			requestAds(context, listener, options);
		}
	}

	/**
	 * Called from the ViewWatcher visibility callback. The flag is set before sending, so repeated
	 * visibility events or a later registration send nothing more; when impressionUrls is null the
	 * flag stays false.
	 */
	private void trackImpressions() {
		if (this.impressionUrls != null && !impressionsTracked) {
			impressionsTracked = true;
			for (String url : impressionUrls) {
				AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[] { url });
			}
		}
	}

	/**
	 * Click tracking URLs and the service start happen only on this ad's first click, while
	 * onAdClicked fires on every click. The service starts only when marketplaceAppId and
	 * appDetectedTrackingUrl are both non-null and non-empty. Because appDetectedTrackingUrl
	 * defaults to "", no service starts unless the server sent one. The intent carries the app id,
	 * the current time in ms, appDetectedTime, the tracking URL and appDetectedOpen.
	 */
	private static void handleClick(Context context, ATNativeListener listener, ATNativeAd ad) {
		if (!ad.clickTracked) {
			ad.fireTrackingUrls(ad.clickTrackingUrls);
			ad.clickTracked = true;
			if (!"".equals(ad.marketplaceAppId)
					&& !"".equals(ad.appDetectedTrackingUrl)
					&& ad.marketplaceAppId != null && ad.appDetectedTrackingUrl != null) {

				Intent intent = new Intent(context, AppTrackerService.class);

				intent.putExtra(ATNativeAdOptions.decode(""),
						ad.marketplaceAppId);
				intent.putExtra(AppWakeLock.decode(""),
						System.currentTimeMillis());
				intent.putExtra(ATNativeAdOptions.decode(""),
						ad.appDetectedTime);

				intent.putExtra(AppWakeLock.decode(""),
						ad.appDetectedTrackingUrl);

				intent.putExtra(ATNativeAdOptions.decode(""),
						ad.appDetectedOpen);
				context.startService(intent);
			}
		}
		AppLog.ui(AppWakeLock.decode(""));
		if (listener != null) {
			listener.onAdClicked(ad);
		}
	}

	/**
	 * Logs the message and forwards it; a null listener only logs.
	 */
	public static void onAdsFailed(ATNativeListener listener, String errorMsg) {
		AppLog.ui(AppWakeLock.decode("") + errorMsg);
		if (listener != null) {
			listener.onAdsFailed(errorMsg);
		}
	}

	/**
	 * Outcomes: a null response gives "network unavailable"; null or empty content, a null ad list
	 * or an empty ad list gives "no fill"; any exception while parsing gives "data error";
	 * otherwise the ads go to the listener wrapped in a collection.
	 */
	private static void requestAds(final Context context, final ATNativeListener listener,
			final ATNativeAdOptions options) {
		if (requestPending) {
			AppLog.uw(ATNativeAdOptions.decode(""));
			return;
		}
		requestPending = true;

		AppRequest.requestNative(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), options, "native",
				new AppListener() {
					public void onServerSync(ArrayList<String> response) {
						if (response != null) {
							String json = AppModuleLoader.getContentFromResponse(response, "native");
							if (json != null) {
								if (json.length() > 0) {
									try {
										JSONObject jresponse = new JSONObject(json);

										List<ATNativeAd> ads = parseAds(context, jresponse);
										if (ads == null) {
											onAdsFailed(listener, "no fill");
										} else if (ads.size() == 0) {
											onAdsFailed(listener, "no fill");
										} else {
											ATNativeAdCollection collection = new ATNativeAdCollection();
											collection.setAds(ads);
											notifyAdsLoaded(listener, collection);
										}
									} catch (Exception e) {
										AppLog.e("",
												AppWakeLock.decode("")
														+ e.getMessage());
										AppLog.printStackTrace("", e);
										onAdsFailed(listener, "data error");
									}
								} else {
									AppLog.e("", ATNativeAdCollection.decode(""));
									onAdsFailed(listener, "no fill");
								}
							} else {
								onAdsFailed(listener, "no fill");
							}
						} else {
							AppLog.e("", AppWakeLock.decode(""));
							AppLog.ue(ATNativeAdCollection.decode(""));
							onAdsFailed(listener, "network unavailable");
						}
						// Cleared only after the listener callbacks have run, so a loadAds called
						// from inside onAdsLoaded or onAdsFailed still finds the flag set, and its
						// requestAds is dropped.
						requestPending = false;
					}
				});
	}

	/**
	 * The same listener object handles both click and touch, and it replaces any listeners the app
	 * had already set on the view.
	 */
	private void attachClickListeners(View view) {
		registeredViews.add(view);
		view.setOnClickListener(clickListener);
		view.setOnTouchListener(clickListener);
	}

	/**
	 * Steps run in this order: validate, drop this ad's previous registration, evict another ad
	 * that owns adView, create a fresh listener, attach it, start the watcher, then record
	 * ownership. registerViewForInteraction always passes a list that contains at least adView.
	 */
	private void registerViews(View adView, List<View> views) {
		if (adView == null) {
			throw new IllegalArgumentException(
					ATNativeAdOptions.decode(""));
		}
		if (views == null || views.size() == 0) {
			throw new IllegalArgumentException(
					ATNativeAdOptions.decode(""));
		}

		if (!this.isAdLoaded()) {
			AppLog.e("", AppWakeLock.decode(""));
			return;
		}

		if (registeredView != null) {
			AppLog.w("",
					ATNativeAdOptions.decode(""));
			this.unregisterView();
		}

		if (viewOwners.containsKey(adView)) {
			AppLog.w("",
					AppWakeLock.decode(""));
			// The evicted owner's unregisterView removes its map entry and its listeners before
			// this ad attaches its own, so no view keeps two ads' listeners.
			viewOwners.get(adView).get().unregisterView();
		}

		// register as ad owner
		clickListener = new ViewClickTouchListener();

		this.registeredView = adView;

		for (View view : views) {
			attachClickListeners(view);
		}

		// The watcher receives the root view, the value 50 and later an initial delay of 0 and a
		// post delay of 500; its visible callback calls trackImpressions, whose flag makes
		// repeated callbacks harmless.
		viewWatcher = new ViewWatcher(registeredView, 50,
				new ViewWatcher.VisibilityChangeAction() {
					@Override
					public void visibleAction() {
						trackImpressions();
					}
				});
		viewWatcher.setInitDelay(0);
		viewWatcher.setPostDelay(500);
		viewWatcher.runCallback();

		// Recorded last. The map holds views as weak keys and ads through WeakReference, so its
		// entries keep neither a discarded view nor a discarded ad alive.
		viewOwners.put(adView, new WeakReference<ATNativeAd>(this));
	}

	public String getCallToAction() {
		return callToAction;
	}

	/**
	 * Returns the field itself, so changes made by the caller affect what handleClick sends.
	 */
	public List<String> getClickTrackingUrls() {
		return clickTrackingUrls;
	}

	/**
	 * Gets the ad description (optional).
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the video duration.
	 */
	public int getDuration() {
		// 0 when the ad is not a video or no duration was sent.
		return duration;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Gets the image url for landscape videos; null if this is not a video.
	 */
	public String getImageUrlLandscape() {
		return imageUrlLandscape;
	}

	/**
	 * Gets the image url for portrait videos; null if this is not a video.
	 */
	public String getImageUrlPortrait() {
		return imageUrlPortrait;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	/**
	 * Non-null for every ad that parseAds accepted.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Always reports the ad as loaded.
	 */
	public boolean isAdLoaded() {
		return true;
	}

	/**
	 * Depth-first, parent before children: a FrameLayout holding a TextView and a LinearLayout
	 * with a Button gives [FrameLayout, TextView, LinearLayout, Button]. Only children present at
	 * call time are collected.
	 */
	private void collectViews(List<View> views, View v) {
		views.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0, ii = group.getChildCount(); i < ii; i++) {
				View child = group.getChildAt(i);
				collectViews(views, child);
			}
		}
	}

	/**
	 * One AppTrackTask per URL with no removal of duplicates; a null collection sends nothing.
	 */
	private void fireTrackingUrls(Collection<String> urls) {
		if (urls != null) {
			for (String url : urls) {
				AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[] { url });
			}
		}
	}

	/**
	 * Register the full ad view. Further search for click target views is
	 * performed in the children of the passed view.
	 */
	public void registerViewForInteraction(View adView) {
		// Every view in the tree gets the click listener, so a tap anywhere in the ad opens
		// clickUrl.
		List<View> allViews = new ArrayList<View>();
		collectViews(allViews, adView);
		registerViews(adView, allViews);
	}

	/**
	 * An unknown code does nothing. Unlike impressions and clicks there is no one-shot guard, so
	 * each call resends that event's URLs.
	 */
	public void doTrackEvent(int eventCode) {
		if (eventCode == ATNativeAdTrackStart) {// mediaStart(0)
			fireTrackingUrls(mediaStartUrls);
		} else if (eventCode == ATNativeAdTrackProgress25) {// mediaProgress_25(1)
			fireTrackingUrls(mediaProgress25Urls);
		} else if (eventCode == ATNativeAdTrackProgress50) {// mediaProgress_50(2)
			fireTrackingUrls(mediaProgress50Urls);
		} else if (eventCode == ATNativeAdTrackProgress75) {// mediaProgress_75(3)
			fireTrackingUrls(mediaProgress75Urls);
		} else if (eventCode == ATNativeAdTrackEnd) {// mediaEnd(4)
			fireTrackingUrls(mediaEndUrls);
		} else if (eventCode == ATNativeAdTrackMute) {// mediaMute(5)
			fireTrackingUrls(mediaMuteUrls);
		} else if (eventCode == ATNativeAdTrackUnmute) {// mediaUnmute(6)
			fireTrackingUrls(mediaUnmuteUrls);
		} else if (eventCode == ATNativeAdTrackPause) {// mediaPause(7)
			fireTrackingUrls(mediaPauseUrls);
		} else if (eventCode == ATNativeAdTrackResume) {// mediaResume(8)
			fireTrackingUrls(mediaResumeUrls);
		} else if (eventCode == ATNativeAdTrackReplay) {// mediaReplay(9)
			fireTrackingUrls(mediaReplayUrls);
		} else if (eventCode == ATNativeAdTrackFullscreen) {// mediaFullscreen(10)
			fireTrackingUrls(mediaFullscreenUrls);
		} else if (eventCode == ATNativeAdTrackExitFullscreen) {// mediaExitFullscreen(11)
			fireTrackingUrls(mediaExitFullscreenUrls);
		} else if (eventCode == ATNativeAdTrackAcceptInvitation) {// mediaAcceptInvitation(12)
			fireTrackingUrls(mediaAcceptInvitationUrls);
		} else if (eventCode == ATNativeAdTrackSkip) {// mediaSkip(13)
			fireTrackingUrls(mediaSkipUrls);
		}
	}

	/**
	 * Cover maps to mediaUrl, not to the landscape or portrait image URLs; any other type leaves
	 * url null, so nothing downloads and the listener is never called.
	 */
	public void downloadImage(ATNativeAdImageType type, DownloadTaskListener listener) {
		String url = null;
		if (type == ATNativeAdImageType.ATNativeAdImageTypeCover) {
			url = getMediaUrl();
		} else if (type == ATNativeAdImageType.ATNativeAdImageTypeIcon) {
			url = getIconUrl();
		}
		downloadBitmap(url, listener);
	}

	/**
	 * Unregister the view that was previously registered.
	 */
	public void unregisterView() {
		// Does nothing when no view is registered. It throws IllegalStateException if viewOwners
		// does not list this ad as owner of its view, then clears ownership, listeners and the
		// watcher. impressionsTracked and clickTracked stay set, so registering again does not
		// resend impressions or first-click tracking.
		if (registeredView != null) {
			if (!viewOwners.containsKey(registeredView)
					|| viewOwners.get(registeredView).get() != this) {
				throw new IllegalStateException(
						AppWakeLock.decode(""));
			}

			viewOwners.remove(registeredView);
			clearViewListeners();
			registeredView = null;
			if (viewWatcher != null) {
				viewWatcher.removeCallbacks();
				viewWatcher = null;
			}
		}
	}

}
