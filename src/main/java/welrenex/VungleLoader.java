/*
 * Loads a Vungle ad synchronously for the ad framework. Each loadAd reads the app id and placement
 * id from the request stream's name, returns an EmptyAd when the app id is missing, and otherwise
 * reuses this loader's single VungleAdHolder. It clears the holder, creates a new ad and attaches
 * the stored activity, then polls every 100 ms until the ad is ready, its init fails or the time
 * runs out. The static setActivity stores the activity and pushes it into every live registered
 * holder.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VungleLoader implements AdLoader {
    private static final Logger log = LoggerFactory.getLogger(VungleLoader.class);
    private final Context context;
    private final AppEnvironment adContext;
    private final AdRequestSourceProvider config;
    private static Activity activity;
    /**
     * Read and pruned by setActivity; the entries are weak, so holders that are no longer
     * referenced elsewhere are removed once collected.
     */
    public static Set<WeakReference<VungleAdHolder>> holders = new HashSet<>();
    public VungleAdHolder holder;
    private static final Object lock = new Object();
    private String appId = null;
    private String placementId = null;

    public VungleLoader(Context context, AppEnvironment adContext, AdRequestSourceProvider config) {
        this.config = config;
        this.context = context;
        this.adContext = adContext;
    }

    private static Map<String, String> parseParams(String s) {
        log.info("parsing params " + s);
        Map<String, String> to = new HashMap<>();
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
     * Locks are taken in the order class, lock, then the set. A non-null activity is attached to
     * each live holder, and a null one makes each live holder run onActivityDestroyed. Cleared
     * references are gathered in removes and dropped after the loop, so the set is not changed
     * while it is being iterated.
     */
    public static void setActivity(final Activity setActivity) {
        synchronized (VungleLoader.class) {
            synchronized (lock) {
                activity = setActivity;
                synchronized (holders) {
                    Set<WeakReference<VungleAdHolder>> removes = new HashSet<>();
                    for (WeakReference<VungleAdHolder> ad : holders) {
                        VungleAdHolder value = ad.get();
                        if (value == null) {
                            removes.add(ad);
                        } else if (activity != null && value != null) {
                            value.attachActivity(activity);
                        } else {
                            log.debug("YuMe activity null");
                            if (value != null) {
                                value.onActivityDestroyed();
                            }
                        }
                    }
                    holders.removeAll(removes);
                }
            }
        }
    }

    @Override
    public Ad loadAd(final AdType adType, final Map<String, String> params) {
        try {
            String name = config.getRequestStream().get().getName();
            Map<String, String> extras = parseParams(name);
            log.debug("vungle refreshable starting");
            // placementId may be null; a holder is still created, but VungleAd.onActivity starts
            // init only when both ids are present, so such a load waits until it times out.
            appId = extras.get("VUNGLE_APP_ID");
            placementId = extras.get("VUNGLE_PLACEMENT_ID");
            if (appId == null) {
                log.debug("no ZONE_ID or APP_ID " + appId);
                return new EmptyAd() {
                };
            }
            log.debug("vungle VUNGLE_APP_ID VUNGLE_PLACEMENT_ID " + appId + " " + placementId);

            if (holder == null) {
                // Vungle holders are always built with rewarded false, and the ids come from the
                // first load only, because the holder is reused.
                holder = new VungleAdHolder(context, appId, placementId, false, extras);
                synchronized (holders) {
                    holders.add(new WeakReference<>(holder));
                }
            }
            // Releases any earlier ad, played or not, before creating a new one.
            holder.clearAd();
            holder.createAd();
            if (activity != null) {
                holder.attachActivity(activity);
            }
            StopWatch sw = new StopWatch();
            sw.start();
            while (true) {
                if (holder != null) {
                    // An init failure ends the wait early with an EmptyAd.
                    if(holder.hasInitFailed()){
                        return new EmptyAd() {};
                    }
                    if (holder.isReady()) {
                        final FrameLayout mAdView = new FrameLayout(context);
                        // The impression callback only logs the placement type.
                        Callback2<Void, PlacementType> callback2 = new Callback2<Void, PlacementType>() {
                            @Override
                            public Void call(PlacementType value) {
                                log.debug("starting " + value);
                                return null;
                            }
                        };
                        return new VungleLoadedAd(System.currentTimeMillis(), callback2, new AdContainer(adContext, mAdView), new HashMap<>(extras), new AdInstanceListener() {
                            @Override
                            public void onAdOpened() {

                            }

                            @Override
                            public void onAdClosed() {

                            }
                        }, new Callback2<Void, Activity>() {
                            @Override
                            public Void call(Activity value) {
                                // Plays through the holder, so it shows whatever ad the holder has
                                // at show time, which may come from a later load.
                                holder.playAd(value);
                                return null;
                            }
                        }, holder);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    return new EmptyAd() {
                    };
                }
                // The 4750 default is replaced by LOAD_TIMEOUT_MS, read again on every pass; a
                // non-numeric value throws and becomes the final EmptyAd.
                long timeout = 4750;
                if (extras.containsKey("LOAD_TIMEOUT_MS")) {
                    timeout = Long.parseLong(extras.get("LOAD_TIMEOUT_MS"));
                }
                if (sw.getElapsedTime() > timeout) {
                    return new EmptyAd() {
                    };
                }
            }

        } catch (Throwable e) {
            // Any Throwable is logged with its stack trace, and the caller gets the EmptyAd below.
            log.error("ERROR:", e);
        }
        return new EmptyAd() {
        };
    }
}
