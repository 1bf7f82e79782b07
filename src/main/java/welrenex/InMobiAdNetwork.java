/*
 * Loads InMobi ads and returns each as an Ad, with an EmptyAd for a missing setting, missing
 * activity, failed load, timeout or any thrown error. loadAd parses the current placement's name
 * into settings and, on the first call with an activity, posts SDK setup to the scheduler and
 * sleeps. It then routes by ad type: banners and medium rectangles go to requestStaticBanner,
 * while interstitials and video go to a banner path or to a shared InMobiInterstitialManager.
 * Every path blocks the calling thread until the ad arrives or LOAD_TIMEOUT_MS (3500 by default)
 * passes. The static activity given to setActivity must be set before any load can start.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.widget.FrameLayout;

import com.inmobi.ads.InMobiAdRequest;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMobiAdNetwork implements AdLoader {
    /**
     * Created on the first interstitial load and reused by later ones. showCallback reads this
     * field when it runs, not when it is built.
     */
    public InMobiInterstitialManager interstitial;
    private final AdRequestSourceProvider config;
    private final Context context;
    private final AppEnvironment env;
    /**
     * accountId and placementId are overwritten by every loadAd call from that call's parsed
     * settings, before they are checked for null.
     */
    private String accountId = null;
    private String placementId = null;
    private final static Logger logger = LoggerFactory.getLogger(InMobiAdNetwork.class);
    /**
     * Static and never reset. It is set under activityLock before the setup runnable is posted, so
     * only the first qualifying loadAd in the process posts setup, whatever account id later calls
     * carry.
     */
    private static boolean sdkInitialized = false;
    /**
     * Guards the static activity and sdkInitialized inside loadAd and setActivity.
     */
    private final static Object activityLock = new Object();

    public InMobiAdNetwork(final Context context, final AppEnvironment env, final AdRequestSourceProvider config) {
        this.config = config;
        this.context = context;
        this.env = env;
    }

    /**
     * Posts an InMobiBanner.requestAd call to the scheduler, then waits on result until the
     * request listener fills it. No view is built here: the banner comes back through the
     * listener's adUnit.
     */
    private Ad requestBannerAd(final int width, final int height, final Map<String, String> params) {
        // set() notifies under the holder's own monitor, so the wait loop wakes as soon as a value
        // arrives instead of on its next 20 ms tick. The finally block notifies even if super.set
        // throws.
        final ValueHolder<Ad> result = new ValueHolder<Ad>() {
            @Override
            public void set(Ad t1) {
                synchronized (this) {
                    try {
                        super.set(t1);
                    } finally {
                        this.notifyAll();
                    }
                }
            }
        };
        final ValueHolder<Cancelable> cancelHolder = new ValueHolder<Cancelable>();
        final ValueHolder<Boolean> timedOut = new ValueHolder<Boolean>();
        timedOut.set(false);
        // With no activity nothing is posted, so no listener can fire later for this call.
        if (activity == null) {
            logger.info("activity null returning no ad");
            return new EmptyAd() {
            };
        }
        env.getScheduler().post(new Runnable() {
            @Override
            public void run() {
                logger.debug("doing request");
                // A non-numeric INMOBI_PLACEMENT_ID throws here on the scheduler thread. result is
                // then never set, and the waiting caller ends by timeout.
                InMobiAdRequest adRequest = new InMobiAdRequest.Builder(Long.parseLong(params.get("INMOBI_PLACEMENT_ID"))).setSlotSize(width, height).build();
                InMobiBanner.BannerAdRequestListener requestListener = new InMobiBanner.BannerAdRequestListener() {
                    @Override
                    public void onAdRequestCompleted(InMobiAdRequestStatus status, InMobiBanner adUnit) {
                        logger.debug("request completeed");
                        // A status other than NO_ERROR and a null unit both count as failure. The
                        // EmptyAd is non-null, so it still ends the wait.
                        if (status.getStatusCode() != InMobiAdRequestStatus.StatusCode.NO_ERROR || adUnit == null) {
                            logger.info("ad null returning no ad");
                            result.set(new EmptyAd() {
                            });
                            return;
                        } else {
                            logger.debug("created not null");
                            // The impression callback only logs, and InMobiBannerAd runs it from
                            // onAdReady.
                            Callback2<Void, PlacementType> impressionCallback = new Callback2<Void, PlacementType>() {
                                @Override
                                public Void call(PlacementType placementType) {
                                    logger.debug("onStart");
                                    return null;
                                }
                            };
                            // The timestamp is the time the listener completed, not the time of
                            // the request. The returned banner becomes the container's view.
                            InMobiBannerAd bannerAdUnit = new InMobiBannerAd(System.currentTimeMillis(), impressionCallback, new AdContainer(env, adUnit), params, new AdInstanceListener() {
                                @Override
                                public void onAdClicked() {
                                }

                                @Override
                                public void onAdClosed() {
                                }
                            });
                            result.set(bannerAdUnit);
                        }
                    }
                };
                InMobiBanner.requestAd(activity, adRequest, requestListener);
            }
        });

        // For example, "LOAD_TIMEOUT_MS=5000" gives 5000 ms and an absent key gives 3500. A
        // non-numeric value throws after the request is already posted, and loadAd turns that into
        // an EmptyAd.
        final long timeout = params.containsKey("LOAD_TIMEOUT_MS") ? Long.parseLong(params.get("LOAD_TIMEOUT_MS")) : 3500;
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Wait until the listener delivers an ad, the thread is interrupted or the timeout expires.
        synchronized (result) {
            // result is checked while its monitor is held, and wait(20) releases that monitor so
            // the listener's set() can enter. A value stored between checks is therefore never
            // missed.
            while (result.get() == null) {
                boolean stop = false;
                try {
                    result.wait(20);
                } catch (final InterruptedException ignored) {
                    stop = true;
                }
                // The check is strict, so elapsed time equal to the timeout keeps waiting. With
                // 3500 ms the loop stops on the first pass after 3500 ms have gone, up to about 20
                // ms later.
                if (timeout < stopWatch.getElapsedTime()) {
                    logger.info("TIMEOUT EXPIRED");
                    stop = true;
                }
                // An interrupt and a timeout end the same way. A listener result that arrives
                // after this return is stored in result but not returned by anyone.
                if (stop) {
                    timedOut.set(true);
                    final Cancelable c = cancelHolder.get();
                    if (c != null) {
                        c.cancel();
                    }
                    logger.error("Interrupted during refresh");
                    return new EmptyAd() {
                    };
                }
            }
        }
        final Ad adUnit = result.get();
        logger.debug("returning ad unit " + adUnit);
        return result.get();
    }

    /**
     * Parses "K=V;K=V" text. For example, "INMOBI_ACCOUNT_ID=a;INMOBI_PLACEMENT_ID=12" gives two
     * entries. Segments without '=' are skipped, a repeated key keeps its last value, "K=v=w"
     * keeps "v=w" and "K=" keeps an empty value.
     */
    private static Map<String, String> parseParams(String s) {
        logger.info("parsing params " + s);
        Map<String, String> params = new HashMap<String, String>();
        // "".split(";") yields one empty segment, which has no '=' and is skipped, so empty text
        // gives an empty map. Null text throws, and loadAd's catch handles it.
        for (String p : s.split(";")) {
            if (!p.contains("=")) {
                continue;
            }
            // The limit of 2 splits only at the first '='.
            String[] kv = p.split("=", 2);
            String key = kv[0];
            String value = kv[1];
            params.put(key, value);
            logger.debug("key = " + key);
            logger.debug("value = " + value);
        }
        return params;
    }

    /**
     * Shared by every instance and written only through setActivity. loadAd reads it under
     * activityLock, and both request methods read it directly.
     */
    private static Activity activity = null;

    /**
     * Passing null makes every later load return an EmptyAd until a new activity is set.
     */
    public static void setActivity(Activity activity) {
        synchronized (InMobiAdNetwork.class) {
            synchronized (activityLock) {
                InMobiAdNetwork.activity = activity;
            }
        }
    }

    /**
     * Unlike requestBannerAd, this builds an InMobiBanner view itself on the main looper, loads
     * it, and uses that same view as the ad's container content. The caller waits on result in the
     * same way.
     */
    private Ad requestStaticBanner(final int width, final int height, final Map<String, String> params) {
        logger.info("static banner type");
        final ValueHolder<Ad> result = new ValueHolder<Ad>() {
            @Override
            public void set(final Ad t) {
                synchronized (this) {
                    try {
                        super.set(t);
                    } finally {
                        this.notifyAll();
                    }
                }
            }
        };
        final ValueHolder<Cancelable> cancelHolder = new ValueHolder<Cancelable>();
        final ValueHolder<Boolean> cancelled = new ValueHolder<Boolean>();
        cancelled.set(false);
        if (activity == null) {
            logger.info("activity null returning no ad");
            return new EmptyAd() {
            };
        }
        // The view is built and loaded on the main thread while this thread waits. Called from the
        // main thread itself, the posted runnable can't start until this method returns, so the
        // wait ends by timeout.
        MainHandler mainHandler = new MainHandler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final InMobiBanner adView = new InMobiBanner(activity, Long.parseLong(params.get("INMOBI_PLACEMENT_ID")));

                // These extras are sent with the banner load request, with the app version read
                // from AppInfo.
                Map<String, String> extras = new HashMap<String, String>();
                extras.put("tp", "c_welrenex");
                extras.put("tp-ver", String.valueOf(AppInfo.getAppVersion()));
                adView.setExtras(extras);

                // Only onAdLoadFailed and onAdLoadSucceeded fill result. The other callbacks only
                // log.
                adView.setListener(new InMobiBanner.BannerAdListener() {

                    @Override
                    public void onAdDismissed(InMobiBanner inMobiBanner) {
                        logger.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdDisplayed(InMobiBanner inMobiBanner) {
                        logger.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                        logger.info("onAdDisplayed ");
                    }

                    @Override
                    public void onAdLoadFailed(final InMobiBanner inMobiBanner, final InMobiAdRequestStatus status) {
                        logger.info("onAdLoadFailed " + status.getMessage());
                        result.set(new EmptyAd() {
                        });
                    }

                    @Override
                    public void onAdLoadSucceeded(final InMobiBanner inMobiBanner) {
                        logger.info("loaded success");
                        if (inMobiBanner == null) {
                            logger.info("ad null returning no ad");
                            result.set(new EmptyAd() {
                            });
                            return;
                        } else {
                            logger.debug("created not null");
                            Callback2<Void, PlacementType> impressionCallback = new Callback2<Void, PlacementType>() {
                                @Override
                                public Void call(PlacementType placementType) {
                                    logger.debug("onStart");
                                    return null;
                                }
                            };
                            // adView, not the callback argument, becomes the container content.
                            // The two are checked separately: only the argument is tested for
                            // null.
                            InMobiBannerAd bannerAdUnit = new InMobiBannerAd(System.currentTimeMillis(), impressionCallback, new AdContainer(env, adView), params, new AdInstanceListener() {
                                @Override
                                public void onAdClicked() {
                                }

                                @Override
                                public void onAdClosed() {
                                }
                            });
                            result.set(bannerAdUnit);
                        }
                    }

                    @Override
                    public void onAdRewardActionCompleted(InMobiBanner adView, Map<Object, Object> info) {
                        logger.info("onAdDisplayed ");
                    }

                    @Override
                    public void onUserLeftApplication(InMobiBanner inMobiBanner) {
                        logger.info("onAdDisplayed ");
                    }
                });

                // With auto-refresh off, the view keeps the one ad it loads. The size comes from
                // the caller, for example 320x50 for STATIC_BANNER.
                adView.setEnableAutoRefresh(false);
                adView.setBannerSize(width, height);
                adView.load();
            }
        });


        final long timeout = params.containsKey("LOAD_TIMEOUT_MS") ? Long.parseLong(params.get("LOAD_TIMEOUT_MS")) : 3500;
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Wait until the listener delivers an ad, the thread is interrupted or the timeout expires.
        synchronized (result) {
            while (result.get() == null) {
                boolean stop = false;
                try {
                    result.wait(20);
                } catch (final InterruptedException ignored) {
                    stop = true;
                }
                if (timeout < stopWatch.getElapsedTime()) {
                    logger.info("TIMEOUT EXPIRED");
                    stop = true;
                }
                if (stop) {
                    cancelled.set(true);
                    final Cancelable c = cancelHolder.get();
                    if (c != null) {
                        c.cancel();
                    }
                    logger.error("Interrupted during refresh");
                    return new EmptyAd() {
                    };
                }
            }
        }
        final Ad adUnit = result.get();
        logger.debug("returning ad unit " + adUnit);
        return result.get();
    }

    /**
     * The request stream gives the current placement. Its name must hold INMOBI_ACCOUNT_ID and
     * INMOBI_PLACEMENT_ID. Any Throwable ends in the catch below and returns an EmptyAd.
     */
    @Override
    public Ad loadAd(AdType type, Map<String, String> params) {
        try {
            // The placement name carries the settings, for example
            // "INMOBI_ACCOUNT_ID=a;INMOBI_PLACEMENT_ID=12;BANNER_MODE=true".
            PlacementConfig placement = config.getRequestStream().get();
            String name = placement.getName();
            final Map<String, String> extras = parseParams(name);
            accountId = extras.get("INMOBI_ACCOUNT_ID");
            placementId = extras.get("INMOBI_PLACEMENT_ID");
            if (accountId == null || placementId == null) {
                logger.debug("no ZONE_ID or APP_ID " + accountId + " " + placementId);
                return new EmptyAd() {
                };
            }
            // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1"
            // leaves a mode off. When both modes are true, BANNER_MODE wins because it is checked
            // first.
            boolean bannerMode = false;
            String bannerModeStr = extras.get("BANNER_MODE");
            if (bannerModeStr != null) {
                bannerMode = Boolean.parseBoolean(bannerModeStr);
            }
            boolean bannerModeTwo = false;
            String bannerModeTwoStr = extras.get("BANNER_MODE_TWO");
            if (bannerModeTwoStr != null) {
                bannerModeTwo = Boolean.parseBoolean(bannerModeTwoStr);
            }
            // The activity is read once under the lock, so SDK setup and the interstitial load use
            // the same activity even if setActivity runs in between.
            final Activity currentActivity;
            synchronized (activityLock) {
                currentActivity = activity;
            }
            if (currentActivity == null) {
                logger.debug("activity null 1");
                return new EmptyAd() {
                };
            }
            synchronized (activityLock) {
                // The sleep below happens while activityLock is held, so other loadAd calls and
                // setActivity wait for it as well.
                if (!sdkInitialized) {
                    sdkInitialized = true;
                    env.getScheduler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Setup uses this call's settings. Logging, location and gender are
                            // applied only from this first call.
                            InMobiSdk.init(currentActivity, extras.get("INMOBI_ACCOUNT_ID"));
                            if (extras.containsKey("ENABLE_INMOBI_LOGGING")) {
                                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
                                // Also raises the SDK's internal logger to its INTERNAL level.
                                com.inmobi.commons.core.utilities.Logger.a(com.inmobi.commons.core.utilities.Logger.InternalLogLevel.INTERNAL);
                            }
                            try {
                                // A permission failure or other error is logged and setup
                                // continues. getLastKnownLocation can return null, and that value
                                // is passed on unchanged.
                                final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                if (ActivityCompat.checkSelfPermission(context,
                                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    InMobiSdk.setLocation(manager.getLastKnownLocation("gps"));
                                }
                            } catch (final Throwable t) {
                                logger.error("ERROR from getLocation(): ", t);
                            }
                            // "m" and "f" match in any case, and any other value leaves the gender
                            // unset.
                            if (extras.containsKey("USER_DATA_GENDER")) {
                                if (extras.get("USER_DATA_GENDER").equalsIgnoreCase("m")) {
                                    InMobiSdk.setGender(InMobiSdk.Gender.MALE);
                                } else if (extras.get("USER_DATA_GENDER").equalsIgnoreCase("f")) {
                                    InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
                                }
                            }
                        }
                    });
                    // For example, "INMOBI_SLEEP_TIME=1000" waits 1000 ms. "skip" returns an
                    // EmptyAd for this first call, while setup is still posted and the flag stays
                    // set, so the next call loads without sleeping. A non-numeric value throws
                    // into the catch, also with the flag set.
                    long sleepTime = 500;
                    if (extras.containsKey("INMOBI_SLEEP_TIME")) {
                        String sleepTimeVal = extras.get("INMOBI_SLEEP_TIME");
                        if (sleepTimeVal.equalsIgnoreCase("skip")) {
                            return new EmptyAd() {
                            };
                        }
                        sleepTime = Long.parseLong(sleepTimeVal);
                    }

                    Thread.sleep(sleepTime);
                }
            }
            logger.debug("ZONE_ID APP_ID " + accountId + " " + placementId);

            // STATIC_BANNER is loaded at 320x50 and STATIC_MED_RECT at 300x250. Other types reach
            // default and get the final EmptyAd.
            switch (type) {

                case STATIC_BANNER:
                    return requestStaticBanner(320, 50, extras);
                case STATIC_MED_RECT:
                    return requestStaticBanner(300, 250, extras);
                case STATIC_INTERSTITIAL:
                case VIDEO: {
                    // The banner modes load the interstitial as a 320x480 banner.
                    if (bannerMode) {
                        return requestBannerAd(320, 480, extras);
                    }
                    if (bannerModeTwo) {
                        return requestStaticBanner(320, 480, extras);
                    }
                    // One manager is kept across calls. release() plus createInterstitial() give a
                    // fresh interstitial every time, and setActivity() starts its load.
                    if (interstitial == null) {
                        interstitial = new InMobiInterstitialManager(context, accountId, placementId);
                    }
                    interstitial.release();
                    interstitial.createInterstitial();
                    interstitial.setActivity(currentActivity);
                    // The manager is polled every 100 ms. A failure is checked before readiness,
                    // so a failed load returns at once.
                    final StopWatch stopWatch = new StopWatch();
                    stopWatch.start();
                    long timeout;
                    while (true) {
                        if (interstitial != null && interstitial.hasLoadFailed()) {
                            return new EmptyAd() {
                            };
                        }
                        if (interstitial != null && interstitial.isReady()) {
                            final InMobiInterstitialAd inter = interstitial.getInterstitial();
                            // An empty FrameLayout serves as the container view. The interstitial
                            // itself is shown only through showCallback.
                            FrameLayout v = new FrameLayout(context);
                            Callback2<Void, PlacementType> impressionCallback = new Callback2<Void, PlacementType>() {
                                @Override
                                public Void call(PlacementType placementType) {
                                    logger.debug("starting " + placementType);
                                    return null;
                                }
                            };
                            long timeStamp = System.currentTimeMillis();
                            AdContainer adC = new AdContainer(env, v);
                            // The ad gets its own copy of the settings, so later changes to extras
                            // don't reach it.
                            Map<String, String> inParams = new HashMap<String, String>(extras);
                            AdInstanceListener listener = new AdInstanceListener() {
                                @Override
                                public void onAdClicked() {
                                }

                                @Override
                                public void onAdClosed() {
                                }
                            };
                            // Readiness is checked again at show time against the manager's
                            // current interstitial. The manager drops it once shown, so a second
                            // call shows nothing.
                            Callback2<Void, Activity> showCallback = new Callback2<Void, Activity>() {
                                @Override
                                public Void call(Activity activity) {
                                    // interstitial is the field, read at call time. If a later
                                    // loadAd has already released and recreated the manager's ad,
                                    // this shows that newer ad when it is ready.
                                    logger.debug("Showing ad " + interstitial);
                                    if (interstitial != null && interstitial.isReady()) {
                                        logger.debug("Showing ad2 " + interstitial);
                                        interstitial.show(activity);
                                    }
                                    return null;
                                }
                            };
                            return new InMobiLoadedInterstitial(timeStamp, impressionCallback, adC, inParams, listener, showCallback, inter);
                        }
                        try {
                            Thread.sleep(100);
                        } catch (final InterruptedException e) {
                            return new EmptyAd() {
                            };
                        }
                        // The timeout is read again on each pass and checked after the sleep. With
                        // 3500 ms that is about 35 polls, and it can run up to about 100 ms over.
                        timeout = extras.containsKey("LOAD_TIMEOUT_MS") ? Long.parseLong(extras.get("LOAD_TIMEOUT_MS")) : 3500;
                        if (stopWatch.getElapsedTime() > timeout) {
                            return new EmptyAd() {
                            };
                        }
                    }
                }
                // Breaks out to the EmptyAd at the end of the method.
                default:
                    break;
            }
        } catch (Throwable t) {
            logger.error("ERROR:", t);
        }
        return new EmptyAd() {
        };
    }
}
