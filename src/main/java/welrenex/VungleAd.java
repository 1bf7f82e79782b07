/*
 * Drives the shared VunglePub instance for one placement. onActivity passes resume or pause to the
 * SDK and, the first time it gets an activity with both ids present, starts SDK init. When init
 * succeeds, event listeners are installed that load the placement on the first positive
 * availability report and relay ad start and end to the VungleAdListener. isAvailable asks the SDK
 * whether the placement can play, and playAd plays it with the global AdConfig.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VungleAd {
    private static final Logger log = LoggerFactory.getLogger(VungleAd.class);
    private final String placementId;
    /**
     * Taken from VunglePub.getInstance(), so every VungleAd works on the same SDK object, and the
     * listeners set by one instance replace those of another.
     */
    private final VunglePub vunglePub = VunglePub.getInstance();
    private final Context context;
    private final String appId;
    /**
     * Makes init run at most once per instance, including when it fails; a failed instance does
     * not try again.
     */
    private boolean started;
    /**
     * The default listener ignores events, so starts and ends that arrive before setListener are
     * dropped.
     */
    private VungleAdHolder.VungleAdListener listener = new VungleAdHolder.VungleAdListener() {
        @Override
        public void onShown() {
        }

        @Override
        public void onClosed(boolean successful) {

        }
    };

    private final boolean rewarded;
    private final Map<String, String> params;
    /**
     * Set by the init failure callback and returned by hasInitFailed().
     */
    private boolean initFailed;
    private boolean initialized;

    public VungleAd(final Context context, final String appId, String placementId, final boolean rewarded, final Map<String, String> params) {
        this.placementId = placementId;
        this.params = params;
        this.rewarded = rewarded;
        this.context = context;
        this.appId = appId;
    }

    private void clearListeners() {

    }


    public void release() {
        clearListeners();
    }

    /**
     * A null activity pauses the SDK, and a non-null one resumes it on every call, before the
     * one-time init check.
     */
    public void onActivity(final Activity activity) {
        if (activity != null) {
            vunglePub.onResume();
        } else {
            vunglePub.onPause();
        }
        // Init needs the activity, appId and placementId all present; if any is missing, started
        // stays false and a later call can still start init.
        if (activity != null && appId != null && placementId != null) {
            if (!started) {
                started = true;
                log.debug("initializing vungle");
                vunglePub.init(context, appId, new String[]{placementId}, new VungleInitListener() {

                    /**
                     * init callback: called when Vungle SDK has been initialized successfully
                     */
                    @Override
                    public void onSuccess() {
                        log.debug("initializing success");
                        initialized = true;
                        // Listeners are installed only after init succeeds, and they replace any
                        // listeners registered before.
                        vunglePub.clearAndSetEventListeners(new VungleAdEventListener() {
                            // Belongs to this listener object, so loadAd runs only on the first
                            // true availability update; updates of false, then true, then true
                            // load once, on the second one.
                            boolean loadRequested = false;

                            @Override
                            public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                                log.debug("vungle onadend");
                                VungleAdHolder.VungleAdListener listener_ = listener;
                                if (listener_ != null) {
                                    // The value passed is true only when the view was neither
                                    // completed nor clicked: a completed view gives
                                    // onClosed(false), and a skipped, unclicked view gives
                                    // onClosed(true).
                                    listener_.onClosed(!wasSuccessfulView && !wasCallToActionClicked);
                                }
                                // Listeners are removed once the ad ends, so later SDK events are
                                // not relayed until another VungleAd initializes.
                                vunglePub.clearEventListeners();
                            }

                            @Override
                            public void onAdStart(@NonNull String placementReferenceId) {
                                log.debug("vungle adstart");
                                VungleAdHolder.VungleAdListener listener_ = listener;
                                if (listener_ != null) {
                                    listener_.onShown();
                                }
                            }


                            @Override
                            public void onUnableToPlayAd(@NonNull String s, String s1) {
                                log.debug("vungle unable to play");
                                // A failure to play also removes all listeners, and nothing is
                                // reported to the VungleAdListener.
                                vunglePub.clearEventListeners();
                            }

                            @Override
                            public void onAdAvailabilityUpdate(@NonNull String s, boolean b) {
                                log.debug("vungle onavailability " + b);
                                if (!loadRequested && b) {
                                    loadRequested = true;
                                    vunglePub.loadAd(placementId);
                                }
                            }
                        });
                    }

                    /**
                     * init error callback: called when Vungle SDK failed initialized
                     */
                    @Override
                    public void onFailure(Throwable throwable) {
                        log.debug("initializing failure");
                        initFailed = true;
                    }
                });
            }


        }
    }

    public void setListener(final VungleAdHolder.VungleAdListener listener) {
        this.listener = listener;
    }


    /**
     * The activity argument is not used; the SDK plays the placement with its global AdConfig.
     */
    public void playAd(Activity activity) {
        AdConfig config = vunglePub.getGlobalAdConfig();
        vunglePub.playAd(placementId, config);

    }

    /**
     * The SDK is asked twice, once for the log and once for the result, so the logged and returned
     * values can differ.
     */
    public boolean isAvailable() {
        log.debug("vungle available " + vunglePub.isAdPlayable(placementId));
        return vunglePub.isAdPlayable(placementId);
    }

    public boolean hasInitFailed() {
        return initFailed;
    }


}
