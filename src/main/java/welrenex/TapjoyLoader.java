/*
 * Loads a Tapjoy interstitial or video ad synchronously for the ad framework. Each loadAd reads
 * the request stream's name as semicolon-separated key=value text, takes the SDK key and placement
 * name from it, and may skip the load by API level. It then resets this loader's single
 * TapjoyAdHolder, creates a fresh TapjoyAd, connects it if an activity is known, and polls until
 * the ad is ready, has failed or times out. Success returns a TapjoyLoadedAd whose show callback
 * plays the captured ad. Every other outcome returns an EmptyAd, including an unsupported ad type
 * or a thrown error.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapjoyLoader implements AdLoader {
    private static final Logger log = LoggerFactory.getLogger(TapjoyLoader.class);
    private final Context context;
    private final AppEnvironment adContext;
    /**
     * Overwritten on every loadAd, but the holder is built only once, so only the first load's key
     * and placement name reach it.
     */
    private String sdkKey;
    private String placementName;
    private final AdRequestSourceProvider config;
    /**
     * Static, so the activity stored through setActivity is used by every loader instance.
     */
    private static Activity activity;
    /**
     * Weak references let holders be garbage-collected; additions synchronize on the set itself.
     */
    public static Set<WeakReference<TapjoyAdHolder>> holders = new HashSet<>();
    public TapjoyAdHolder holder;
    private static final Object lock = new Object();

    public TapjoyLoader(Context context, AppEnvironment adContext, AdRequestSourceProvider config) {
        this.config = config;
        this.context = context;
        this.adContext = adContext;
    }

    /**
     * Splits "k=v;k=v" text. Entries without "=" are skipped, a later duplicate key wins, "a=b=c"
     * keeps "b=c" and "a=" keeps an empty value.
     */
    private static Map<String, String> parseParams(String s) {
        log.info("parsing params " + s);
        Map<String, String> to = new HashMap<>();
        // s must be non-null; String.split drops trailing empty pieces, so a trailing ';' adds no
        // entry.
        for (String c : s.split(";")) {
            if (c.contains("=")) {
                String r[] = c.split("=", 2);
                String key = r[0];
                String value = r[1];
                to.put(key, value);
                log.debug("key = " + key);
                log.debug("value = " + value);
            }
        }
        return to;
    }

    /**
     * Only stores the activity for later loads; holders that already exist are not attached here.
     */
    public static void setActivity(Activity setActivity) {
        synchronized (TapjoyLoader.class) {
            log.debug("setActivity " + setActivity);
            synchronized (lock) {
                TapjoyLoader.activity = setActivity;
            }
        }
    }

    @Override
    public Ad loadAd(final AdType adType, final Map<String, String> params) {
        try {
            // The source name doubles as a config string: for example,
            // TAPJOY_SDK_KEY=k;TAPJOY_PLACEMENT_NAME=p gives sdkKey k and placementName p.
            String name = config.getRequestStream().get().getName();
            Map<String, String> extras = parseParams(name);
            sdkKey = extras.get("TAPJOY_SDK_KEY");
            placementName = extras.get("TAPJOY_PLACEMENT_NAME");
            log.debug("TAPJOY SDK KEY = " + sdkKey);
            // Minimum API level, 10 by default; with SKIP_VERSIONS_LESS_THAN=21 a device at API 19
            // gets an EmptyAd, and a non-numeric value throws and ends up as the final EmptyAd.
            String skip = extras.get("SKIP_VERSIONS_LESS_THAN");
            if (skip == null) {
                skip = "10";
            }
            if (Build.VERSION.SDK_INT < Integer.parseInt(skip)) {
                log.debug("skipping: " + skip);
                return new EmptyAd() {
                };
            }
            // A missing SDK key ends the load before any holder is made; a missing placement name
            // is not checked here.
            if (sdkKey == null) {
                log.debug("no sdkKey: " + sdkKey);
                return new EmptyAd() {
                };
            } else {
                // Only these three types load; any other type leaves the switch and reaches the
                // final EmptyAd.
                switch (adType) {
                    case VIDEO:
                    case VIDEO_TABLET:
                    case STATIC_INTERSTITIAL:
                        log.debug("interstitial");
                        if (holder == null) {
                            // rewarded is true for the two video types and false for
                            // STATIC_INTERSTITIAL, and it is fixed by the type of the first load,
                            // since the holder is reused.
                            holder = new TapjoyAdHolder(context, sdkKey, placementName, adType.equals(AdType.VIDEO) || adType.equals(AdType.VIDEO_TABLET), extras);
                            synchronized (holders) {
                                holders.add(new WeakReference<>(holder));
                            }
                        }
                        // Clearing and then creating gives each load a fresh TapjoyAd, because
                        // createAd does nothing while an ad exists.
                        holder.clearAd();
                        holder.createAd();
                        log.debug("attaching " + activity);
                        // Without a stored activity nothing in this method connects the new ad, so
                        // it has no placement and isReady() stays false.
                        if (activity != null) {
                            holder.setActivity(activity);
                        }

                        StopWatch sw = new StopWatch();
                        sw.start();

                        // Each pass checks for failure before readiness, then sleeps 100 ms, then
                        // compares the elapsed time with the timeout.
                        while (true) {
                            if (holder == null) {
                                if (holder.isReady()) {
                                    Log.d("TapJoyLog", "ad not available");
                                    return new EmptyAd() {
                                    };
                                }
                            } else {
                                // A failed connect or content request ends the wait early with an
                                // EmptyAd.
                                if (holder.hasConnectFailed()) {
                                    log.debug("TAPJOY failed load");
                                    return new EmptyAd() {
                                    };
                                }
                                if (holder.isReady()) {
                                    final FrameLayout mAdView = new FrameLayout(context);
                                    // The impression callback does nothing and returns null.
                                    Callback2<Void, PlacementType> callback2 = new Callback2<Void, PlacementType>() {
                                        @Override
                                        public Void call(PlacementType value) {
                                            return null;
                                        }
                                    };
                                    // The ad is captured now, so the show callback plays this
                                    // load's ad even after a later load has cleared the holder.
                                    final TapjoyAd ad = holder.getTapjoyAd();
                                    log.debug("TAPJOY loaded fine");
                                    return new TapjoyLoadedAd(System.currentTimeMillis(), callback2, new AdContainer(adContext, mAdView), new HashMap<>(extras), new AdInstanceListener() {
                                        @Override
                                        public void onAdOpened() {

                                        }

                                        @Override
                                        public void onAdClosed() {

                                        }
                                    }, new Callback2<Void, Activity>() {
                                        @Override
                                        public Void call(Activity value) {
                                            // Readiness is checked again at show time; if the ad
                                            // is missing or its content is not ready, nothing is
                                            // shown.
                                            if (ad != null && ad.isReady()) {
                                                ad.showContent(value);
                                            }
                                            return null;
                                        }
                                    }, ad);
                                }
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                                // An interrupted sleep ends the load with an EmptyAd.
                                return new EmptyAd() {
                                };
                            }
                            // The 3500 default is replaced by LOAD_TIMEOUT_MS, read again on every
                            // pass; for example LOAD_TIMEOUT_MS=1000 gives 1000, and a non-numeric
                            // value throws NumberFormatException, which becomes the final EmptyAd.
                            long timeout = 3500;
                            if (extras.containsKey("LOAD_TIMEOUT_MS")) {
                                timeout = Long.parseLong(extras.get("LOAD_TIMEOUT_MS"));
                            }

                            if (sw.getElapsedTime() > timeout) {
                                log.debug("TAPJOY timing out");
                                return new EmptyAd() {
                                };
                            }
                        }
                }
            }
        } catch (Throwable e) {
            // Any Throwable raised during the load is logged with its stack trace, and the caller
            // gets the EmptyAd below instead.
            log.error("failed to load hypermx ad " + e.getLocalizedMessage());
            log.error("ERROR: " + e.getMessage(), e);
        }
        return new EmptyAd() {
        };
    }

}
