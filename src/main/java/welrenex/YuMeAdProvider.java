/*
 * Loads video ads from one SDK session that every provider instance shares through static state.
 * loadAd reads its settings from the request stream's name. On first use it creates and
 * initialises the session, then polls every 100 ms until an ad is ready or a timeout passes, and
 * finally returns an ad wrapping a container view. When that ad reports an impression, a runnable
 * retries on the view once a second for about five seconds and shows the video once the session
 * has one. setActivity keeps the session bound to the current activity, or tears the session down
 * when the global disable flag is set.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads YuMe video ads and shows them once an impression is reported.
 */
public class YuMeAdProvider implements AdLoader {
    private static final Logger LOG = LoggerFactory.getLogger(YuMeAdProvider.class);

    private final AdRequestSourceProvider settings;
    private final AppEnvironment env;
    private final Context context;
    /**
     * Shared by all provider instances. Only the disable path in setActivity replaces it: it
     * destroys the session and sets it to null, so the next loadAd builds a fresh one.
     */
    public static YuMeAdManager session;
    /**
     * Kept so that a session created later in loadAd still receives an activity that was set
     * before the session existed.
     */
    private static Activity currentActivity;
    private static boolean sdkInitFailed;
    private static boolean sdkDisabled;
    /**
     * Always taken inside the class monitor, both in setActivity and in the show runnable, so the
     * two locks are acquired in the same order everywhere.
     */
    private static final Object lock = new Object();
    private static String domain;
    private static String configId;

    /**
     * Wraps a single-thread executor; only the disable path in setActivity submits work to it.
     */
    private static final Executor executor = new ExecutorAdapter(
            Executors.newSingleThreadExecutor());

    public YuMeAdProvider(Context context, AppEnvironment env, AdRequestSourceProvider settings) {
        this.settings = settings;
        this.context = context;
        this.env = env;
    }

    /**
     * Splits "A=1;B=2" into A->1 and B->2. Parts without '=' are skipped, a repeated name keeps
     * its last value, "A=1=2" keeps 1=2 and "A=" keeps an empty value.
     */
    private static Map<String, String> parseParams(String params) {
        LOG.info("parsing params " + params);
        Map<String, String> out = new HashMap<String, String>();

        // A null string throws here; in loadAd that lands in the outer catch and yields an
        // EmptyAd.
        String[] nv = params.split(";");

        String name;
        String value;

        for (String s : nv) {
            if(s.contains("=")) {
                name = s.split("=", 2)[0];
                value = s.split("=", 2)[1];

                out.put(name, value);
                LOG.debug("key = " + name);
                LOG.debug("value = " + value);
            }
        }

        return out;
    }

    public static void setActivity(final Activity activity) {
        synchronized (YuMeAdProvider.class) {
            LOG.debug("YuMe setting activity " + sdkInitFailed + " " + sdkDisabled + activity);
			// With the disable flag set, the activity is dropped and the session teardown is
			// queued instead of done inline. The queued runnable needs the class monitor held
			// here, so it cannot run until this call returns.
			if (HighlanderProvider.yumeDisabled) {
				LOG.debug("disable yume");
				currentActivity = null;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						synchronized (YuMeAdProvider.class) {
							if (session != null) {
								session.destroy();
								session = null;
							}
						}
					}
				});
				return;
			}

            synchronized (lock) {
                currentActivity = activity;
                // A null activity and a missing session both land here. With a session,
                // clearActivity drops its activity; without one, only currentActivity changes, and
                // loadAd applies it once it creates the session.
                if (activity == null || session == null) {
                    LOG.debug("YuMe activity null");
                    if (session != null) {
                        session.clearActivity();
                    }
                } else {
                    session.setActivity(activity);
                }
            }
        }
    }

    @Override
    public Ad loadAd(final AdType adType, Map<String, String> params) {
        try {
            // The settings come from the name of the request stream's current entry, for example
            // "YUME_DOMAIN=d;YUME_CONFIG_ID=c;LOAD_TIMEOUT_MS=2000".
            final Map<String, String> extras = parseParams(settings.getRequestStream().get().getName());
            // The class monitor that setActivity and the disable path take keeps two loads from
            // building two sessions.
            synchronized (YuMeAdProvider.class) {
                domain = extras.get("YUME_DOMAIN");
                configId = extras.get("YUME_CONFIG_ID");
                // Both keys are required. If either is missing, no session is created or touched
                // and the caller gets an empty ad.
                if (domain == null || configId == null) {
                    LOG.debug("YuMe no domain or configID");
                    return new EmptyAd() {};
                }

                // create the session only once
                if (session == null) {
                    // The session keeps the domain and config ID of the load that created it;
                    // later loads with other values reuse it unchanged.
                    session = new YuMeAdManager(context, configId, domain);
                }
                // init does nothing once a wrapper exists. Repeating it on each load therefore
                // matters only for the first load, or after an init that failed with YuMeException
                // or AdLoadException.
                session.init();
                if (currentActivity != null) {
                    session.setActivity(currentActivity);
                }
            }

            StopWatch sw = new StopWatch();
            sw.start();
            // Polls outside the class monitor. isAdAvailable(false) turns true only after
            // AD_READY_TO_PLAY has arrived and the SDK still reports an ad, so with the default
            // 3500 ms the loop gives up after roughly 35 sleeps of 100 ms.
            while (session == null ||
                    session.isAdAvailable(false) == false) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait and the load yields an empty ad.
                    return new EmptyAd() {
                    };
                }


                // LOAD_TIMEOUT_MS overrides the 3500 ms default, and a non-numeric value throws
                // into the outer catch. The check comes after the sleep, so even a timeout of 0
                // waits one 100 ms sleep before giving up.
                long timeoutMs = 3500;
                if (extras.containsKey("LOAD_TIMEOUT_MS")) {
                    timeoutMs = Long.parseLong(extras.get("LOAD_TIMEOUT_MS"));
                }

                if ((sw.getElapsedTime() > timeoutMs)) {
                    return new EmptyAd() {
                    };
                }
            }

            final TouchControlledView tileContainer = new TouchControlledView(context);

            // Invoked through YuMeAd's onAdReady. Each call has its own stopwatch and posts the
            // first attempt one second later on the container view.
            final Callback2<Void, PlacementType> onImpression = new Callback2<Void, PlacementType>() {

                @Override
                public Void call(final PlacementType placementType) {
                    final StopWatch sw = new StopWatch();
                    sw.start();

                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Attempts end once more than 5000 ms have passed since the
                            // impression; with 1000 ms between tries that is about five tries,
                            // after which the ad is not shown.
                            if (sw.getElapsedTime() > 5000) {
                                return;
                            }
                            LOG.debug("attempting to show yume");
                            try {
                                boolean available = false;
                                // Interstitial placements with VIDEO or VIDEO_TABLET are always
                                // checked; any other combination is checked only when
                                // YUME_ALLOW_OTHER_SPOTS is exactly "true". Passing true skips the
                                // ready flag and asks the SDK directly.
                                if (placementType == PlacementType.INTERSTITIAL && (AdType.VIDEO == adType || AdType.VIDEO_TABLET ==
                                        adType)) {
                                    LOG.debug("YuMe permitted ad type");
                                    // Class monitor first, then lock: the same order setActivity
                                    // uses.
                                    synchronized (YuMeAdProvider.class){
                                        synchronized (lock) {
                                            if (session != null) {
                                                available = session.isAdAvailable(true);
                                            }
                                        }
                                    }
                                } else { // other ad spots only when explicitly allowed
                                    if ("true".equals(extras.get("YUME_ALLOW_OTHER_SPOTS"))) {
                                        synchronized (YuMeAdProvider.class){
                                            synchronized (lock) {
                                                if (session != null) {
                                                    available = session.isAdAvailable(
                                                            true);
                                                }
                                            }
                                        }
                                    }
                                }
                                // When no ad is available or the session has been cleared, the
                                // runnable reposts itself a second later; the elapsed-time check
                                // above is what ends these retries.
                                if (available) {
                                    if (session != null) {
                                        session.showAd(tileContainer);
                                    } else {
                                        tileContainer.postDelayed(this, 1000L);
                                    }
                                } else {
                                    tileContainer.postDelayed(this, 1000L);
                                }
                            } catch (Throwable t) {
                                LOG.error("ERROR:", t);
                            }
                        }
                    };

                    tileContainer.postDelayed(r, 1000l);
                    return null;
                }
            };

            LOG.debug("returning ad");
            // The load time is taken here, after polling has finished. YuMeAd copies extras again,
            // and the listener ignores both shown and dismissed events.
            return new YuMeAd(
                    System.currentTimeMillis(),
                    onImpression,
                    new AdContainer(env, tileContainer),
                    new HashMap<>(extras), new AdInstanceListener() {
                @Override
                public void onAdShown() {}

                @Override
                public void onAdDismissed() {}
            });

        } catch (Throwable t) {
            LOG.error("ERROR:", t);
            return new EmptyAd() {
            };
        }

    }
}
