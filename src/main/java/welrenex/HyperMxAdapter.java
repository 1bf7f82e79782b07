/*
 * Loads a video or interstitial ad through a HyperMxSession and wraps it in a HyperMxLoadedAd, or
 * returns an EmptyAd. loadAd reads the placement name as key=value settings and checks the IDs and
 * the minimum SDK level. It then renews the session's request and polls it until an ad is ready,
 * the request fails or a timeout passes. The activity given to the static setActivity is shared by
 * all adapters.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperMxAdapter implements AdLoader {
	private static final Logger LOG = LoggerFactory.getLogger(HyperMxAdapter.class);
	private final AdRequestSourceProvider configSource;
	private final Context context;
	private final AppEnvironment env;
	private String userId = null;
	private String distributorId = null;
	private String propertyId = null;
	public HyperMxSession session = null;

	/**
	 * Weak references let sessions be collected while still listed. loadAd adds each new session
	 * while holding the set's monitor.
	 */
	public static Set<WeakReference<HyperMxSession>> sessionRefs = new HashSet<>();
	private static Activity activity = null;
	private static final Object lock = new Object();

	public HyperMxAdapter(Context context, AppEnvironment env,
			AdRequestSourceProvider configSource) {

		this.configSource = configSource;
		this.context = context;
		this.env = env;
	}

	/**
	 * Splits on ';' and then on the first '=' only. So "A=1;;B=x=y;C" gives A→1 and B→x=y, and the
	 * empty segment and C are skipped. A repeated key keeps its last value.
	 */
	private static Map<String, String> parseParams(String stringParams) {
		LOG.info("parsing params " + stringParams);

		Map<String, String> params = new HashMap<>();
		String[] opts = stringParams.split(";");

		for (String op: opts) {
			if (op.contains("=")) {
				String[] pair = op.split("=", 2);
				String key = pair[0];
				String value = pair[1];
				params.put(key, value);
				LOG.debug("key = " + key);
				LOG.debug("value = " + value);
			}
		}
		return params;
	}

	/**
	 * Takes effect on later loadAd calls, which pass it to their session.
	 */
	public static void setActivity(Activity actvy) {
		synchronized (HyperMxAdapter.class) {
			synchronized (lock) {
				activity = actvy;
			}
		}
	}

	@Override
	public Ad loadAd(AdType adType, Map<String, String> map) {

		try {
			PlacementConfig placement = configSource.getRequestStream().get();
			String name = placement.getName();

			final Map<String, String> extras = parseParams(name);

			distributorId = extras.get("HYPERMX_DISTRIBUTOR_ID");
			propertyId = extras.get("HYPERMX_PROPERTY_ID");
			// Only %20 is decoded, so "My%20App" becomes "My App".
			if (propertyId != null) {
				propertyId = propertyId.replace("%20", " ");
			}

			userId = env.getAppVersion();
			LOG.debug("HYPERMX distributorID = " + distributorId);
			LOG.debug("HYPERMX propertyID = " + propertyId);

			String verStr = extras.get("SKIP_VERSIONS_LESS_THAN");

			if (verStr == null) {
				verStr = "16";
			}

			// A non-numeric value throws and ends in an EmptyAd through the catch below. With a
			// value of 21, a device on API 19 gets an EmptyAd.
			int minSdk = Integer.parseInt(verStr);
			if (Build.VERSION.SDK_INT < minSdk) {
				return new EmptyAd() {
				};
			}

			if (distributorId == null || propertyId == null) {
				LOG.debug("no distributorID: " + distributorId + "  or propertyID: " + propertyId);
				return new EmptyAd() {
				};
			}

			// Other ad types fall to the default branch and the final EmptyAd.
			switch (adType) {
				case VIDEO:
				case VIDEO_TABLET:
				case STATIC_INTERSTITIAL:
					// The session is reused across loads until the show callback clears it, so the
					// first load after a show builds a new session.
					if (this.session == null) {
						LOG.debug("HyperMX refresh sessionizer == null");
						this.session = new HyperMxSession(context, distributorId, propertyId, userId, extras);
						synchronized (sessionRefs) {
							sessionRefs.add(new WeakReference<>(this.session));
						}
					}

					// reset must come first, since createRequest does nothing while a request
					// exists. The new request starts inside createRequest if the session already
					// has an activity, and otherwise through setActivity below.
					session.reset();
					session.createRequest();

					if (activity != null) {
						LOG.debug("HyperMX refresh  activity != null");
						session.setActivity(activity);
					}

					StopWatch timer = new StopWatch();
					timer.start();

					// Each pass either returns or sleeps 100 ms and continues. With the default
					// 3500 ms timeout that is about 35 polls. An interrupted sleep also gives an
					// EmptyAd.
					do {
						LOG.debug("HyperMX  refresh while (true)");

						if (this.session != null && this.session.hasFailed()) {
							return new EmptyAd() {
							};
						}

						if (!(this.session != null && this.session.isAdAvailable())) {
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
								return new EmptyAd() {
								};
							}
							long timeout = extras.containsKey("LOAD_TIMEOUT_MS")
									? Long.parseLong(extras.get("LOAD_TIMEOUT_MS"))
									: 3500L;

							if (timer.getElapsedTime() > timeout)
								return new EmptyAd() {
								};

							continue;
						}

						LOG.debug("HyperMX  refresh sessionizer.isAdAvailable()");

						if (session.hasFailed()) {
							LOG.debug("HyperMX refresh  sessionizer.failedLoad()");
							return new EmptyAd() {
							};
						}

						FrameLayout adContainer = new FrameLayout(context);
						LOG.debug("HyperMX  refresh new FrameLayout(context)");
						final long loadMillis;

						Callback2<Void, PlacementType> onStart = new Callback2<Void, PlacementType>() {
							@Override
							public Void call(PlacementType placementType) {
								LOG.debug("starting " + placementType);
								return null;
							}
						};

						LOG.debug("HyperMX  refresh after onStart");

						loadMillis = System.currentTimeMillis();

						ResultTask adViewData = new AdContainer(env, adContainer);
						HashMap<String, String> params2 = new HashMap<>(extras);

						AdInstanceListener listener = new AdInstanceListener() {
							@Override
							public void onShown() {
							}

							@Override
							public void onClosed() {
							}
						};

						// After showing, the adapter's session field is cleared, so the next
						// loadAd builds a new session.
						Callback2<Void, Activity> showCallback = new Callback2<Void, Activity>() {

							@Override
							public Void call(Activity activity) {
								LOG.debug("HyperMX  refresh callback b4 adavail");

								if (session != null) {
									if (session.isAdAvailable()) {
										LOG.debug("HyperMX  refresh sessionizer.isAdAvailable()");
										session.showAd(activity);
										session = null;
									}
								}
								return null;
							}
						};

						return new HyperMxLoadedAd(loadMillis, onStart, adViewData, params2, listener, showCallback, session);
					} while (true);
				default:
					break;
			}
		} catch (Throwable e) {
			LOG.error("failed to load hypermx ad " + e.getLocalizedMessage());
			LOG.error("ERROR: " + e.getMessage(), e);
		}

		return new EmptyAd() {
		};
	}
}
