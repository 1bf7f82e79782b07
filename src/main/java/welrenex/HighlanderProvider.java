/*
 * Loads an ad of the requested format and returns a HighlanderAd or an EmptyAd. loadAd reads
 * key=value pairs from the current request stream, expands schema ranges, and applies device and
 * flag checks. It then picks a schema by build version or by default, fetches that schema's
 * per-format render specs from a cache shared by all instances, and has a RequestEngine load a
 * render session. The returned ad starts the session on its ready event, while showing is posted
 * to the scheduler. yumeDisabled and the cache are static and persist across calls.
 */
package welrenex;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks a schema from the semicolon-separated key=value pairs in the request name, filters by
 * device type and loads through RequestEngine. Every decline or failure returns an EmptyAd rather than
 * throwing, apart from the number parsing noted below.
 */
public class HighlanderProvider implements AdLoader {
	private static final Logger logger = LoggerFactory.getLogger(HighlanderProvider.class);

	/**
	 * Every instance shares this cache, and the first constructor creates it. Later instances
	 * reuse it, so their appContext never reaches the cache factory.
	 */
	private static ReadableCache<String, Map<AdType, RenderSpec>> schemaCache;

	private final ExecutorService executor;
	private final Executor uiExecutor;
	private final String buildCv;
	private final int buildPi;
	private final AdRequestSourceProvider config;
	private final AppEnvironment appContext;
	/**
	 * Static and public: DISABLE_YUME sets it and ENABLE_YUME clears it in any loadAd call, and
	 * the value persists across calls and instances.
	 */
	public static boolean yumeDisabled;

	/**
	 * Formats allowed on phones unless IGNORE_TABLET_CONDITION is set. Some formats, such as
	 * STATIC_BANNER, appear in both sets.
	 */
	private static Set<AdType> phoneFormats = Collections.synchronizedSet(new HashSet<AdType>());
	private static Set<AdType> tabletFormats = Collections.synchronizedSet(new HashSet<AdType>());
	static {
		phoneFormats.add(AdType.VIDEO);
		phoneFormats.add(AdType.RICH_MEDIA_GENERIC);
		phoneFormats.add(AdType.STATIC_MED_RECT);
		phoneFormats.add(AdType.RICH_MEDIA_BANNER);
		phoneFormats.add(AdType.RICH_MEDIA_MED_RECT);
		phoneFormats.add(AdType.STATIC_BANNER);
		phoneFormats.add(AdType.STATIC_INTERSTITIAL);
		phoneFormats.add(AdType.RICH_MEDIA_INTERSTITIAL);
		phoneFormats.add(AdType.STATIC_INTERSTITIAL_LANDSCAPE);
		phoneFormats.add(AdType.RICH_MEDIA_INTERSTITIAL_LANDSCAPE);

		tabletFormats.add(AdType.STATIC_LEADERBOARD);
		tabletFormats.add(AdType.STATIC_SKYSCRAPER);
		tabletFormats.add(AdType.RICH_MEDIA_LEADERBOARD);
		tabletFormats.add(AdType.RICH_MEDIA_SKYSCRAPER);
		tabletFormats.add(AdType.RICH_MEDIA_GENERIC);
		tabletFormats.add(AdType.STATIC_MED_RECT);
		tabletFormats.add(AdType.RICH_MEDIA_BANNER);
		tabletFormats.add(AdType.RICH_MEDIA_MED_RECT);
		tabletFormats.add(AdType.STATIC_BANNER);
		tabletFormats.add(AdType.TABLET_STATIC_INTERSTITIAL_LANDSCAPE);
		tabletFormats.add(AdType.TABLET_STATIC_INTERSTITIAL);
		tabletFormats.add(AdType.TABLET_RICH_MEDIA_INTERSTITIAL);
		tabletFormats.add(AdType.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
		tabletFormats.add(AdType.STATIC_LEADERBOARD);
		tabletFormats.add(AdType.STATIC_SKYSCRAPER);
		tabletFormats.add(AdType.RICH_MEDIA_LEADERBOARD);
		tabletFormats.add(AdType.RICH_MEDIA_SKYSCRAPER);
		tabletFormats.add(AdType.VIDEO_TABLET);
	}

	public HighlanderProvider(AppEnvironment appContext, AdRequestSourceProvider config, String bcv, int bip, ExecutorService es) {
		this.executor = es;
		this.appContext = appContext;
		this.config = config;
		this.buildCv = bcv;
		this.buildPi = bip;
		synchronized (this) {
			if (schemaCache == null) {
				schemaCache = CacheFactory.createCache(appContext);
			}
		}
		uiExecutor = new SerialExecutor(es);
	}

	/**
	 * Segments without '=' are dropped, and a later duplicate key overwrites an earlier one. Only
	 * the text between the first and second '=' is kept. Example: "A=1;B;C=2=3;D=" gives
	 * {A=1, C=2, D=}.
	 */
	public static Map<String, String> parseParams(String requestName) {
		Map<String, String> parsedMap = new HashMap<String, String>();
		logger.info("parsing params " + requestName);
		for (String param : requestName.split(";")) {
			if (param.contains("=")) {

				// The -1 limit keeps a trailing empty string, so "D=" splits to ["D", ""] and
				// parts[1] exists. With the default limit it would split to ["D"], and parts[1]
				// would throw. A leading '=' gives an empty key: "=x" maps "" to x.
				String[] parts = param.split("=", -1);
				String key = parts[0];
				String value = parts[1];

				parsedMap.put(key, value);
				logger.debug("key = " +key);
				logger.debug("value = " + value);
			}
		}

		return parsedMap;
	}

	@Override
	public Ad loadAd(final AdType format, Map<String, String> extraParams) {
		logger.debug("Attempting refresh for " + format);

		try {
			// A non-integer CV_RANGE_ bound or compound-schema number throws NumberFormatException
			// out of this method. Only ConversionException is caught here.
			Map<String, String> configParams = parseParams(config.getRequestStream().get().getName());

			// CV_RANGE_<from>_<to> entries expand to SCHEMA_<n> entries for every n in the range
			Map<String, String> ranges = new HashMap<String, String>();
			// Example: CV_RANGE_3_5=foo adds SCHEMA_3, SCHEMA_4 and SCHEMA_5, each mapped to foo.
			// A from above to adds nothing, and parts after the second number are ignored. A name
			// with only one number throws ArrayIndexOutOfBoundsException out of loadAd.
			for (Map.Entry<String, String> param : configParams.entrySet()) {
				String name = param.getKey();
				String value = param.getValue();
				if (name.startsWith("CV_RANGE_")) {
					String no_start = name.replace("CV_RANGE_", "");
					String[] parts = no_start.split("_");
					int from = Integer.parseInt(parts[0]);
					int to = Integer.parseInt(parts[1]);
					for (int i = from; i <= to; i++) {
						ranges.put("SCHEMA_" + i, value);
					}
				}
			}

			// explicit SCHEMA_ entries win over expanded ranges
			for (Map.Entry<String, String> range : ranges.entrySet()) {
				// Ranges were gathered into their own map because putting into configParams while
				// iterating its entry set would throw ConcurrentModificationException.
				String name = range.getKey();
				String value = range.getValue();
				if (!configParams.containsKey(name)) {
					configParams.put(name, value);
				}
			}

			// The keys are checked in this order, so when both are "true" the flag ends false.
			// When neither is "true", it keeps its previous value.
			if ("true".equals(configParams.get("DISABLE_YUME"))) {
				yumeDisabled = true;
			}
			if ("true".equals(configParams.get("ENABLE_YUME"))) {
				yumeDisabled = false;
			}

			boolean isTablet = appContext.isTablet();

			// IGNORE_TABLET_CONDITION skips only the format-set check. TABLET_ONLY and PHONE_ONLY
			// below still apply, each by presence alone, so TABLET_ONLY=false still blocks phones.
			if (!configParams.containsKey("IGNORE_TABLET_CONDITION")) {
				if (!isTablet) {
					if (!phoneFormats.contains(format)) {
						return new EmptyAd() {
						};
					}
				} else {
					if (!tabletFormats.contains(format)) {
						return new EmptyAd() {
						};
					}
				}
			}

			if (!isTablet) {
				if (configParams.containsKey("TABLET_ONLY")) {
					return new EmptyAd() {
					};
				}
			} else {
				if (configParams.containsKey("PHONE_ONLY")) {
					return new EmptyAd() {
					};
				}
			}

			// Only the config's entry is dropped. A DEVICE_IP_ADDRESS supplied in extraParams
			// still reaches requestParams.
			configParams.remove("DEVICE_IP_ADDRESS");

			String schemaName;
			// With buildCv "4", SCHEMA_4 is used whether it was given directly or came from a
			// range. Otherwise DEFAULT_SCHEMA is used, and null from both ends the load.
			if (configParams.containsKey("SCHEMA_" + buildCv)) {
				schemaName = configParams.get("SCHEMA_" + buildCv);
			} else {
				schemaName = configParams.get("DEFAULT_SCHEMA");
			}
			logger.debug("highlander provider loadAd " +schemaName);

			if (schemaName == null) {
				logger.info("schema null, can't load ad");
				return new EmptyAd() {
				};
			}

			// compound form: <parent>!!!<schema>!!!<number>
			String parentName;
			// Example: "p!!!s!!!7" loads schema s. The third part need only parse as an integer. A
			// name with fewer than three parts throws ArrayIndexOutOfBoundsException out of
			// loadAd.
			if (schemaName.contains("!!!")) {
				String[] parts = schemaName.split("!!!");
				parentName = parts[0];
				schemaName = parts[1];
				Integer.parseInt(parts[2]);
			}
			Map<AdType, RenderSpec> format2Schema;
			try {
				// A ConversionException here returns EmptyAd directly instead of reaching the
				// outer catch.
				format2Schema = schemaCache.get(schemaName);
			} catch (ConversionException e2) {
				logger.error("Couldn't load schema ", e2);
				return new EmptyAd() {
				};
			}

			if (format2Schema == null) {
				logger.error("Couldn't load schema, null from loader");
				return new EmptyAd() {
				};
			}

			// Later puts override earlier ones. extraParams lose to BUILD_CV and BUILD_PI, and a
			// config key of the same name overrides both, so a config BUILD_CV=9 replaces buildCv.
			Map<String, String> requestParams = new HashMap<String, String>(extraParams);
			requestParams.put("BUILD_CV", buildCv);
			requestParams.put("BUILD_PI", String.valueOf(buildPi));
			requestParams.putAll(configParams);
			logger.debug("creating highlander");
			try {
				ValueHolder<Ad> adHolder = new ValueHolder<Ad>();
				RequestEngine loader = new RequestEngine(appContext, format2Schema, requestParams, executor, new AdLoadListener() {
					@Override
					public void onLoaded() {
					}
				});
				logger.debug("loading");
				// BUNK takes effect with any value, from config or extraParams. It returns EmptyAd
				// after the engine is built but before any load.
				if (requestParams.get("BUNK") != null) {

					logger.info("#############################################BUNK#############################################");
					return new EmptyAd() {
					};
				} else {
					final RenderSession session = loader.loadAd(format);
					final Map<String, String> params = session.getParams();
					// From here any Throwable, including a RuntimeException, is logged and turned
					// into an EmptyAd. The AdError handler below therefore sees only errors from
					// building the engine or loading the session.
					try {
						final TaskRunner host = appContext.getTaskRunner();
						// The load time is taken now. onStart runs when the ad's ready event
						// fires, and only then starts the session.
						final HighlanderAd ad = new HighlanderAd(System.currentTimeMillis(),new Callback2<Void, PlacementType>() {
							@Override
							public Void call(PlacementType o) {
								logger.debug("onStart");
								session.start();
								return null;
							}
						}, host, params);
						adHolder.set(ad);

						final RenderListener callback = new RenderListener() {
							// Each of onDismissed, onVideoEnded and onVideoStarted acts only on its
							// first call.
							boolean dismissed;
							boolean videoStarted;
							private boolean completed;

							@Override
							public void onClicked() {
								// Unlike the other handlers, this one has no first-call guard and
								// sets the flag on every click.
								if (ad != null) {
									ad.getPropertyStates().setValue("ALLOW_EXPAND_ON_INTERACTION", "true");
								}
							}

							@Override
							public void onReceived(final AdView view, AdInstanceListener listener) {
								// The session's listener replaces the ad's default, so
								// HighlanderAd close events go to it. The view is then handed to
								// the task runner on the scheduler.
								ad.setListener(listener);
								logger.debug("onCreated");
								appContext.getScheduler().post(new Runnable() {
									@Override
									public void run() {
										logger.debug("running create on main thread");
										if (view != null) {
											logger.debug("created not null");
											host.execute(view, null);
										} else {
											logger.error("refreshable view was null");
										}
									}
								});
							}

							@Override
							public void onDismissed() {
								if (!dismissed) {
									dismissed = true;
									logger.debug("onComplete videoStarted " + ad);
									if (ad != null) {
										ad.getPropertyStates().setValue("ON_DISMISSED", "true");
									}
								}
							}

							@Override
							public void onError(AdError error) {
								logger.error("FAILED TO CREATE AD VIEW: " + error);
							}

							@Override
							public void onVideoEnded(boolean skipped) {
								if (!completed) {
									completed = true;
									if (ad != null) {
										// On the first call, true marks
										// VIDEO_SKIPPED. False marks VIDEO_DONE and pings the
										// rewarded completion URL.
										if (skipped) {
											ad.getPropertyStates().setValue("VIDEO_SKIPPED", "true");
										} else {
											ad.getPropertyStates().setValue("VIDEO_DONE", "true");
											UrlPinger.ping(params.get("REWARDED_VIDEO_COMPLETION_URL"));
										}
									}
								}
							}

							@Override
							public void onVideoStarted() {
								if (!videoStarted) {
									videoStarted = true;
									logger.debug("onComplete videoStarted " + ad);
									if (ad != null) {
										ad.getPropertyStates().setValue("VIDEO_STARTED", "true");
									}
								}
							}
						};

						// Showing is posted, so loadAd returns the ad before show runs, and an
						// AdError from show is only logged.
						appContext.getScheduler().post(new Runnable() {
							@Override
							public void run() {
								try {
									session.show(callback);
								} catch (AdError e1) {
									logger.error("ERROR creating ad ", e1);
								}
							}
						});

						return ad;
					} catch (Throwable e) {
						logger.error("ERROR:", e);
						return new EmptyAd() {
						};
					}
				}
			} catch (AdError e1) {
				logger.error("HighlanderException: ", e1);
				return new EmptyAd() {
				};
			}
		} catch (ConversionException e) {
			logger.error("ERROR:", e);
		}
		// Reached only after a ConversionException from the outer block.
		return new EmptyAd() {
		};
	}
}
