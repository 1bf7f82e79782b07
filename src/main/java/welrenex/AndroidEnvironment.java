/*
 * Adapts the SDK's environment interface to Android using the application Context it keeps from
 * construction. It maps a placement's source type to a network adapter and reports device, app and
 * network facts from system services and Build. Connectivity broadcasts become BooleanCallback
 * calls, and a map of receivers lets each one be unregistered later. Rendering goes through
 * loadSync, which picks a renderer from the slots' RENDER_ENGINE. loadAsync, the returned Executor
 * and the TaskExecutor all post to one MainHandler, while the renderers share one cached thread
 * pool for background work.
 */
package welrenex;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's host services on an Android device, built from the host's Context.
 */
public class AndroidEnvironment implements AppEnvironment, ContextProvider {

	/**
	 * The ad source types of a placement (its sourceTypeID): createWorker builds the matching
	 * factory. README lists them.
	 */
	public static final int SOURCE_OWN_SERVER = 1;
	/**
	 * Each of these values selects one third-party adapter in createWorker, so the values must
	 * stay distinct.
	 */
	public static final int SOURCE_VUNGLE = 2;
	public static final int SOURCE_YUME = 3;
	public static final int SOURCE_TAPJOY = 4;
	public static final int SOURCE_INMOBI = 5;
	public static final int SOURCE_HYPERMX = 6;
	public static final int SOURCE_APPNEXT = 7;
	public static final int SOURCE_AVOCARROT = 8;
	public static final int SOURCE_ADMOB = 9;

	/**
	 * Kept as the application Context, so this long-lived object holds no reference to the
	 * Activity or Service it was built from.
	 */
	private final Context context;
	/**
	 * Every main-thread post in this class goes through this single handler.
	 */
	private final MainHandler mainHandler = new MainHandler();
	/**
	 * Maps each callback to the receiver made for it, and both register and unregister lock on it.
	 * Registering the same callback twice replaces the stored receiver, so unregister then removes
	 * only the later one.
	 */
	private final Map<BooleanCallback, BroadcastReceiver> receivers = new HashMap<BooleanCallback, BroadcastReceiver>();
	/**
	 * Returned by getScheduler; both immediate and delayed work land on the main handler.
	 */
	private final TaskExecutor scheduler = new TaskExecutor() {
		@Override
		public void post(Runnable runnable) {
			mainHandler.post(runnable);
		}

		@Override
		public void postDelayed(Runnable r, long delay) {
			mainHandler.postDelayed(r, delay);
		}
	};

	public AndroidEnvironment(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Hands the current Activity, or null when it pauses, to every network that needs one.
	 */
	public static void setActivity(Activity activity) {
		VungleSource.setActivity(activity);
		YuMeSource.setActivity(activity);
		TapjoySource.setActivity(activity);
		InMobiSource.setActivity(activity);
		HyperMxSource.setActivity(activity);
		AppNextSource.setActivity(activity);
		AvocarrotSource.setActivity(activity);
		AdMobSource.setActivity(activity);
	}

	@Override
	public AdRequestFactoryProvider createWorker(int sourceType, AdRequestSourceProvider src, ExecutorService executor) {
		// Any other value, such as 0, returns null, so callers must check the result; for example,
		// sourceTypeID 5 builds an InMobiSource.
		switch (sourceType) {
		case SOURCE_OWN_SERVER:
			return new AdProviderImpl(this, src, executor);
		case SOURCE_VUNGLE:
			return new VungleSource(this, src, executor);
		case SOURCE_YUME:
			return new YuMeSource(this, src, executor);
		case SOURCE_TAPJOY:
			return new TapjoySource(this, src, executor);
		case SOURCE_INMOBI:
			return new InMobiSource(this, src, executor);
		case SOURCE_HYPERMX:
			return new HyperMxSource(this, src, executor);
		case SOURCE_APPNEXT:
			return new AppNextSource(this, src, executor);
		case SOURCE_AVOCARROT:
			return new AvocarrotSource(this, src, executor);
		case SOURCE_ADMOB:
			return new AdMobSource(this, src, executor);
		default:
			return null;
		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * Host events run on the main thread.
	 */
	@Override
	public Executor getExecutor() {
		// Each call makes a new Executor object, but all of them post to the same handler, so
		// commands run on the main thread in the order they were posted.
		return new Executor() {
			@Override
			public void execute(Runnable command) {
				mainHandler.post(command);
			}
		};
	}

	@Override
	public File getDataDir() {
		// Private files that persist, whereas getTempDir and getCacheFile use the cache directory,
		// which the system may clear when storage runs low.
		return context.getFilesDir();
	}

	@Override
	public File getTempDir() {
		return context.getCacheDir();
	}

	@Override
	public File getCacheFile(String name) {
		return new File(context.getCacheDir(), name);
	}

	/**
	 * A handle for a file that can be read, else null.
	 */
	@Override
	public StorageHandle openStorage(File file) {
		// Only readability is checked; the returned handle is an empty anonymous StorageHandle and
		// holds no reference to the file.
		return file.canRead() ? new StorageHandle() {
		} : null;
	}

	/**
	 * False: images are kept in the assets directory that AssetSync fills.
	 */
	@Override
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Whether the device has a network connection.
	 */
	@Override
	public boolean isNetworkConnected() {
		return new NetworkChecker(context).call(null);
	}

	@Override
	public boolean isTablet() {
		// Keeps only the screen-size bits of screenLayout. LARGE and XLARGE count as tablet, and
		// SMALL, NORMAL and UNDEFINED do not.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public boolean isDebug() {
		// Reads the debuggable flag of the host app's manifest, not a flag of this SDK's own
		// build.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The host app's version name.
	 */
	@Override
	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package answers an empty string instead of throwing; versionName itself
			// can still be null when the manifest sets none.
			return "";
		}
	}

	/**
	 * The connection type, such as "wifi" or "mobile"; "none" when there is none.
	 */
	@Override
	public String getConnectionType() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo is null when nothing is connected, and the type name is lowercased,
		// so "WIFI" becomes "wifi".
		return info == null || info.getTypeName() == null ? "none" : info.getTypeName().toLowerCase();
	}

	/**
	 * The operating system's name.
	 */
	@Override
	public String getOsName() {
		return "android";
	}

	/**
	 * The API level, in decimal.
	 */
	@Override
	public String getApiLevel() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * The operating system's version name.
	 */
	@Override
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The mobile carrier's name.
	 */
	@Override
	public String getCarrier() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service and a null operator name both answer an empty string.
		return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
	}

	/**
	 * The host app's name.
	 */
	@Override
	public String getAppName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The IMEI, which apps cannot read: empty.
	 */
	@Override
	public String getImei() {
		return "";
	}

	/**
	 * The device make.
	 */
	@Override
	public String getBrand() {
		return Build.BRAND;
	}

	/**
	 * The device manufacturer.
	 */
	@Override
	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * The device product name.
	 */
	@Override
	public String getProduct() {
		return Build.PRODUCT;
	}

	/**
	 * The device model.
	 */
	@Override
	public String getModel() {
		return Build.MODEL;
	}

	/**
	 * The device model, which the caller URL-encodes.
	 */
	@Override
	public String getModelForEncoding() {
		return Build.MODEL;
	}

	/**
	 * The host app's package name.
	 */
	@Override
	public String getPackageName() {
		return context.getPackageName();
	}

	/**
	 * The vendor id that only iOS has: empty.
	 */
	@Override
	public String getIosVendorId() {
		return "";
	}

	/**
	 * ANDROID_ID, empty when the device has none.
	 */
	@Override
	public String getAndroidId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Settings can return null, so callers always get a non-null string.
		return id == null ? "" : id;
	}

	/**
	 * The system's HTTP user agent.
	 */
	@Override
	public String getUserAgent() {
		// Null when the property is unset; no fallback is applied here.
		return System.getProperty("http.agent");
	}

	@Override
	public int[] getScreenSize() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Width then height in pixels for the current orientation, so the two swap when the device
		// rotates.
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/**
	 * GPS_FOUND, GPS_LAT and GPS_LONG from the last known location, when the host may read it.
	 */
	@Override
	public HashMap<String, String> getGpsInfo() {
		Location location = null;
		// Either the fine or the coarse permission is enough. Without them the map still comes
		// back, with GPS_FOUND "false" and empty coordinates.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are asked, and the fix with the latest time wins; for
			// example, a fix at time 2000 beats one at 1500.
			for (String provider : manager.getProviders(true)) {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		}
		// All three keys are always present, so callers can read them without null checks.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("GPS_FOUND", String.valueOf(location != null));
		headers.put("GPS_LAT", location == null ? "" : String.valueOf(location.getLatitude()));
		headers.put("GPS_LONG", location == null ? "" : String.valueOf(location.getLongitude()));
		return headers;
	}

	@Override
	public TaskExecutor getScheduler() {
		return scheduler;
	}

	@Override
	public void runOn(Runnable runnable, TaskExecutor scheduler) {
		// The instance's own scheduler is not used; the runnable goes to whichever scheduler is
		// passed in.
		scheduler.post(runnable);
	}

	/**
	 * The callback hears true when the device connects and false when it loses its connection.
	 */
	@Override
	public void registerListener(final BooleanCallback booleanCallback) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The extra is absent on an ordinary change and reads false, so the callback gets
				// true unless the broadcast reports that connectivity is lost.
				booleanCallback.onResult(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			}
		};
		synchronized (receivers) {
			receivers.put(booleanCallback, receiver);
		}
		// Registered on the application Context without a handler, so onReceive runs on the main
		// thread.
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void unregisterListener(BooleanCallback booleanCallback) {
		BroadcastReceiver receiver;
		synchronized (receivers) {
			receiver = receivers.remove(booleanCallback);
		}
		// An unknown or already removed callback is ignored, so a second unregister does nothing.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	/**
	 * Runs the renderers' downloads and queued work.
	 */
	private final ExecutorService renderExecutor = Executors.newCachedThreadPool();

	/**
	 * A new holder for one ad's view: execute keeps the task, getView gives the task's view.
	 */
	@Override
	public TaskRunner getTaskRunner() {
		// Each call builds a fresh runner. execute ignores the ResultMarker, and the volatile
		// field lets getView on another thread see the latest task.
		return new TaskRunner() {
			private volatile ResultTask task;

			@Override
			public void execute(ResultTask resultTask, ResultMarker resultMarker) {
				task = resultTask;
			}

			@Override
			public Object getView() {
				// Null until execute has been called.
				return task == null ? null : task.getView();
			}
		};
	}

	/**
	 * Builds the renderer that the slots' RENDER_ENGINE names: 1 HTML markup (loadHtml), 2 a web
	 * page (loadWebPage), 3 an image (loadImage), 4 a video (loadVideo), any other loadFallback.
	 * Renderers build views: call it on the main thread.
	 */
	@Override
	public AdComponent loadSync(AppEnvironment self, Map<String, String> policy, AdClickListener listener) throws AdError {
		// String.valueOf turns a missing key into "null", which falls to the default branch
		// instead of throwing. For example, RENDER_ENGINE "3" picks loadImage, and a map without
		// the key picks loadFallback.
		switch (String.valueOf(policy.get("RENDER_ENGINE"))) {
		case "1":
			return loadHtml(self, policy, listener);
		case "2":
			return loadWebPage(self, policy, listener);
		case "3":
			return loadImage(self, policy, listener);
		case "4":
			return loadVideo(self, policy, listener);
		default:
			return loadFallback(self, policy, listener);
		}
	}

	/**
	 * loadSync on the main thread; resp gets the renderer, or null when it could not be built.
	 */
	@Override
	public void loadAsync(final AppEnvironment self, final Map<String, String> policy, final AdClickListener listener,
			final Callback2<Void, AdComponent> resp) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AdComponent component = null;
				// Only AdError is caught; it leaves component null, so resp is still called
				// exactly once.
				try {
					component = loadSync(self, policy, listener);
				} catch (AdError e) {
					// the null answer tells of it
				}
				resp.call(component);
			}
		});
	}

	/**
	 * The HTML markup in HTML_PROPERTY, in a WebView.
	 */
	@Override
	public AdComponent loadHtml(AppEnvironment self, Map<String, String> policy, AdClickListener listener) {
		WebView webView = adWebView();
		// A null base URL loads the markup as about:blank. A missing HTML_PROPERTY passes null as
		// the data.
		webView.loadDataWithBaseURL(null, policy.get("HTML_PROPERTY"), "text/html", "UTF-8", null);
		return new WebViewAd(context, self, policy, listener, renderExecutor, webView);
	}

	/**
	 * The page at URL_PROPERTY, in a WebView.
	 */
	@Override
	public AdComponent loadWebPage(AppEnvironment self, Map<String, String> policy, AdClickListener listener) {
		WebView webView = adWebView();
		// Loading starts before the WebViewAd wraps the view.
		webView.loadUrl(policy.get("URL_PROPERTY"));
		return new WebViewAd(context, self, policy, listener, renderExecutor, webView);
	}

	/**
	 * The image at URL_PROPERTY.
	 */
	@Override
	public AdComponent loadImage(AppEnvironment self, Map<String, String> policy, AdClickListener listener) throws AdError {
		return new NativeImageAd(context, self, policy, listener, renderExecutor);
	}

	/**
	 * The video at URL_PROPERTY, cached before it plays.
	 */
	@Override
	public AdComponent loadVideo(AppEnvironment self, Map<String, String> policy, AdClickListener listener) {
		return new VideoAdController(context, self, policy, listener, renderExecutor);
	}

	/**
	 * A render engine this SDK does not know: the markup in HTML_PROPERTY, as loadHtml.
	 */
	@Override
	public AdComponent loadFallback(AppEnvironment self, Map<String, String> policy, AdClickListener listener) {
		return loadHtml(self, policy, listener);
	}

	private WebView adWebView() {
		// JavaScript is turned on for every ad WebView, both markup and page ads.
		WebView webView = new ActivityWebView(context, getExecutor());
		webView.getSettings().setJavaScriptEnabled(true);
		return webView;
	}
}
