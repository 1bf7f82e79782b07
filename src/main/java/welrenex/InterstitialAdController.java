/*
 * Presents a loaded interstitial inside an attached activity's view holder and turns what the ad
 * reports into calls on an AdEventsListener. attachViews must come first, because showAd drops the
 * ad when no holder is attached. showAd watches the ad's property states for close-button, video,
 * back-key and dismissal keys. It then posts to the main thread to add the ad view, hook
 * network-specific listeners, and report ready and impression. Listener calls go through the
 * context provider's executor and view changes through the main-thread handler. release ends the
 * presentation and clears the holder, activity and presented-ad fields that the posted work and
 * property events check.
 */
package welrenex;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.AdEventsListener;
import com.welrenex.postitial.loader.LoadedAd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterstitialAdController implements AdRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(InterstitialAdController.class);
    /**
     * Set only by setLoader and returned by getLoader.
     */
    public AdLoadTask currentAd;
    /**
     * Holder given to attachViews, inside which the close button and ad container are looked up;
     * showAd drops the ad while this is null.
     */
    private ViewGroup adContainer;
    /**
     * Answer returned by isBackAllowed: made true when an ad is presented, then driven by the
     * DISABLE_BACK property, and set true again when a click-after-complete video finishes.
     */
    private boolean backAllowed = false;
    /**
     * Activity from attachViews; the network branches in showAd show their ads only while it is
     * set, and a dismissal can finish it.
     */
    private InterstitialActivity activity;
    /**
     * The ad whose view was added, set at the end of the posted presentation work; release uses it
     * to report onAdClosed to that ad's callback.
     */
    private AdInstance presentedAd;
    /**
     * Opened at the start of every showAd, even when no views are attached and the ad is
     * dropped.
     */
    final PresentGate presentGate = new PresentGate();
    /**
     * Set by the first adDismissed report, whether the ad's source or release makes it, so that
     * the listener hears it once.
     */
    private final AtomicBoolean dismissReported = new AtomicBoolean();
    private final Context context;
    /**
     * Its executor runs every call this class makes on the AdEventsListener, so those calls leave
     * the thread that reported the event.
     */
    private final ContextProvider taskExecutor;
    /**
     * Bound to the main looper; all view changes and the posted presentation work go through it.
     */
    private final MainHandler mainHandler;
    private final AdEventsListener listener;
    private final String placementId;
    /**
     * Kept as given; getExtras hands out copies of it.
     */
    private final Map<String, String>  extras;
    public InterstitialAdController(ContextProvider executor, Context ctx, String pid, AdEventsListener listener, Map<String, String> extras) {
        this.extras=extras;
        placementId = pid;
        taskExecutor = executor;
        context = ctx;
        this.listener = listener;
        mainHandler = new MainHandler(Looper.getMainLooper());
    }

    /**
     * Called when an ad has loaded; it only tells the listener adLoaded, on the executor, and
     * shows nothing.
     */
    @Override
    public void onAdReady() {
        taskExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.adLoaded();
                }
            }
        });
    }

    /**
     * Must run before showAd for an ad to be shown. The holder has to contain
     * ViewIds.CLOSE_BUTTON as an ImageButton and ViewIds.AD_CONTAINER as a ViewGroup.
     */
    public void attachViews(final ViewGroup holder, final InterstitialActivity activity) {
        this.adContainer = holder;
        this.activity = activity;
    }

    /**
     * Presents one loaded ad in three stages. First, the property listener is registered and
     * onAdRequested is reported on the calling thread. Next, the view is added and network
     * listeners are hooked on the main thread. Last, the ad is recorded as presented, with
     * onAdReady and an impression reported. A throw in the first stage skips the rest; a throw in
     * the posted stage skips whatever follows it in that task, including the impression.
     */
    @Override
    public void showAd(LoadedAd loadedAd) {
        presentGate.open();
        try {
            LOG.debug("presenting1 " + loadedAd);
            // Without attachViews there is nowhere to put the view, so the ad is dropped with no
            // callback of any kind.
            if (null == adContainer) {
                LOG.debug("holder was null");
                return;
            } else {
                LOG.debug("presenting " + loadedAd);
                final AdInstance adInstance = loadedAd.getAdInstance();
                // Set before the listener is added: PropertyStates.addListener replays current
                // values, so an initial DISABLE_BACK of "true" can still turn back off afterwards;
                // setting this after registration would overwrite that.
                backAllowed = true;
                // With PropertyStates, this listener runs on the thread that calls setValue, and
                // once per existing value during registration, so every view change inside it is
                // posted to the main thread.
                adInstance.getPropertyStates().addListener(new PropertyListener() {
                    @Override
                    public void onPropertyChanged(String key, String newValue, String oldValue) {
                        LOG.debug("updated property " + key + " " + newValue);
                        try {
                            if (adContainer != null) {
                                final ImageButton closeButton = (ImageButton) adContainer.findViewById(ViewIds.CLOSE_BUTTON);
                                // The value is a size in dp applied to both width and height, so
                                // the button stays square; for example "32" becomes 32 dp
                                // converted to pixels with the context's resources.
                                if ("INTERSTITIAL_CLOSE_SIZE".equals(key)) {
                                    // A blank or empty value leaves the button as it is; a
                                    // non-numeric value makes parseInt throw before anything is
                                    // posted, and the catch below logs it.
                                    if (newValue != null && !newValue.trim().equals("")) {
                                        final int sizeInDp = Integer.parseInt(newValue);
                                        runOnMain(new Runnable() {
                                            @Override
                                            public void run() {
                                                RelativeLayout.LayoutParams closeButtonLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                                                closeButtonLayoutParams.width = DisplayUtils.dpToPx(context.getResources(), sizeInDp);
                                                closeButtonLayoutParams.height = DisplayUtils.dpToPx(context.getResources(), sizeInDp);

                                                // updateViewLayout makes the parent apply the
                                                // changed params; without a ViewGroup parent the
                                                // params object is changed but no layout update is
                                                // requested.
                                                ViewParent parent = closeButton.getParent();
                                                if (parent instanceof ViewGroup) {
                                                    ((ViewGroup) parent).updateViewLayout(closeButton, closeButtonLayoutParams);
                                                }
                                            }
                                        });
                                    }
                                } else if ("HIDE_INTERSTITIAL_CLOSE".equals(key) && "true".equals(newValue)) {
                                    // Only the exact value "true" hides the button; nothing in
                                    // this listener shows it again.
                                    runOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            closeButton.setVisibility(View.GONE);
                                        }
                                    });
                                } else if ("ON_DISMISSED".equals(key) && "true".equals(newValue)) {
                                    LOG.debug("ON_DISMISSED event ");
                                    // A "true" ON_DISMISSED reports dismissal through
                                    // reportDismissed, which lets it through once; the activity is
                                    // finished only when FINISH_ON_DISMISS is also "true" at that
                                    // moment.
                                    reportDismissed();
                                    if (activity != null) {
                                        if ("true".equals(adInstance.getPropertyStates().getValue("FINISH_ON_DISMISS"))) {
                                            activity.finish();
                                        }
                                    }
                                } else if ("VIDEO_STARTED".equals(key) && "true".equals(newValue)) {
                                    // VIDEO_STARTED, VIDEO_DONE and VIDEO_SKIPPED each need the
                                    // value "true". Done reports videoCompleted(false) and skipped
                                    // reports videoCompleted(true). Repeated settings are not
                                    // filtered here, so each one reaches the listener.
                                    taskExecutor.getExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.videoStarted();
                                        }
                                    });
                                } else if ("VIDEO_DONE".equals(key) && "true".equals(newValue)) {
                                    taskExecutor.getExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.videoCompleted(false);
                                        }
                                    });
                                } else if ("VIDEO_SKIPPED".equals(key) && "true".equals(newValue)) {
                                    taskExecutor.getExecutor().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.videoCompleted(true);
                                        }
                                    });
                                } else if ("DISABLE_BACK".equals(key)) {
                                    // Any value other than "true", including null, allows back
                                    // again, so the property can switch it both ways while the ad
                                    // is up.
                                    if ("true".equals(newValue)) {
                                        backAllowed = false;
                                    } else {
                                        backAllowed = true;
                                    }
                                }
                            }
                        } catch (Throwable _t) {
                            // A throw from any key, such as a bad close size, is logged here so
                            // that it does not propagate into the code that set the property.
                            LOG.error("ERROR:", _t);
                        }
                    }
                });
                // Reported on the calling thread through the callback in the ad's loaded params,
                // before the view work is posted.
                adInstance.getLoadedParams().getCallback().onAdRequested(getPlacementType());
                final View view = (View) adInstance.adView().getView();
                LOG.debug("Posting to handler");
                // Everything that touches views, plus the network show calls that need the
                // activity, runs in this posted task after showAd has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LOG.debug("doing posted " + view);
                        try {

                            if (null == adContainer) {
                                LOG.debug("holder was null");
                            } else {
                                // The ad view fills the AD_CONTAINER child of the holder; if that
                                // lookup or cast fails, the throw ends this task at the catch
                                // below and nothing after it runs.
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                ViewGroup vg = (ViewGroup) adContainer.findViewById(ViewIds.AD_CONTAINER);
                                vg.addView(view, params);
                                LOG.debug("ad instance " + adInstance);
                                if (adInstance instanceof YuMeAd) {
                                    final YuMeAd yuMeAd = (YuMeAd) adInstance;
                                    // Boolean.parseBoolean ignores case, so "true" or "TRUE" turns
                                    // click-after-complete on, while null or any other text leaves
                                    // it off.
                                    String cms = yuMeAd.getPropertyStates().getValue("CLICK_AFTER_COMPLETE");
                                    final boolean touchAfterComplete = null == cms ? false : Boolean.parseBoolean(cms);

                                    final TouchControlledView touchView = (TouchControlledView) yuMeAd.adView().getView();
                                    // With click-after-complete on, touches on the ad view stay
                                    // disabled until the session reports the video finished.
                                    if (touchAfterComplete) {
                                        touchView.setTouchEnabled(false);
                                    }

                                    // Check if the activity is present
                                    LOG.debug("checking if activity null");
                                    if (null != activity) {
                                        LOG.debug("activity not null");
                                        // The session comes from a static field shared by all
                                        // controllers, not from this ad instance, and is hooked
                                        // only while an activity is attached.
                                        YuMeAdManager adController = YuMeAdProvider.session;
                                        if (null != adController) {
                                            LOG.debug("sessionizer not null");
                                            adController.setListener(new YuMeAdManager.AdEventListener() {
                                                // Each flag lets its event through once for this
                                                // listener; every showAd that reaches this branch
                                                // builds a fresh listener with fresh flags.
                                                boolean started = false;
                                                boolean finished = false;
                                                boolean clicked = false;

                                                @Override
                                                public void onPlaying() {
                                                    // Repeated onPlaying calls after the first are
                                                    // ignored, so the listener hears videoStarted once
                                                    // per presentation.
                                                    if (!started) {
                                                        started = true;
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoStarted();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onFinished(final boolean skipped) {
                                                    if (!finished) {
                                                        finished = true;
                                                        // Only a click-after-complete video restores touch,
                                                        // shows the close button and allows back here;
                                                        // otherwise finishing changes none of them, and only
                                                        // the first finish's skipped value reaches the
                                                        // listener.
                                                        if (touchAfterComplete) {
                                                            touchView.setTouchEnabled(true);
                                                            // Copied now so the posted work uses the holder
                                                            // attached when the video finished; if release has
                                                            // already cleared it, the posted lookup throws and
                                                            // runOnMain logs it.
                                                            final ViewGroup holder = adContainer;
                                                            runOnMain(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ((ImageButton) holder.findViewById(ViewIds.CLOSE_BUTTON)).setVisibility(View.VISIBLE);
                                                                }
                                                            });
                                                            backAllowed = true;
                                                        }
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoCompleted(skipped);
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onClicked() {
                                                    // The activity hears only the first click, and only
                                                    // while one is attached.
                                                    if (!clicked && null != activity) {
                                                        clicked = true;
                                                        activity.setYuMeClicked();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else if (adInstance instanceof ColonyAd) {
                                    LOG.debug("ad colony");
                                    ColonyAd e = (ColonyAd) adInstance;
                                    // The bridge is given the executor, the ad and the listener,
                                    // and is not kept by this controller.
                                    new ColonyEventBridge(taskExecutor, e, listener);
                                    e.show();
                                    // The activity is finished right after show, whereas the other
                                    // network branches leave it open while their ad runs.
                                    if (activity != null) activity.finish();
                                } else if (adInstance instanceof InMobiLoadedInterstitial) {
                                    final InMobiLoadedInterstitial e = (InMobiLoadedInterstitial) adInstance;
                                    // The branches below share one pattern. With an activity
                                    // attached, a listener with once-only flags is set when the ad
                                    // has a controller, and show(activity) is called either way.
                                    // With no activity the ad is not shown, yet the steps after
                                    // the branches still run.
                                    if (activity != null) {
                                        InMobiInterstitialAd controller = e.getInterstitial();
                                        if (controller != null) {
                                            controller.setListener(new InMobiInterstitialManager.InterstitialListener() {

                                                boolean dismissed = false;
                                                boolean rewarded = false;

                                                @Override
                                                public void onDismissed() {
                                                    if (!dismissed) {
                                                        dismissed = true;
                                                        reportDismissed();
                                                    }
                                                }

                                                @Override
                                                public void onRewarded(final boolean rewarded) {
                                                    // The parameter shadows the field: this.rewarded is
                                                    // the once-flag, and the argument is passed on
                                                    // unchanged as videoCompleted's flag.
                                                    if (!this.rewarded) {
                                                        this.rewarded = true;
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoCompleted(rewarded);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                        e.show(activity);
                                    }

                                } else if (adInstance instanceof AdMobAd) {
                                    LOG.debug("admob ad");
                                    final AdMobAd e = (AdMobAd) adInstance;
                                    if (activity != null) {
                                        LOG.debug("admob activity not null");
                                        final AdController controller = e.getController();
                                        if (controller != null) {
                                            // Opening maps to videoStarted, closing to
                                            // videoCompleted with its skipped flag, and finishing
                                            // to the dismissal report, each once.
                                            controller.setListener(new AdController.AdCallback() {

                                                boolean opened = false;
                                                boolean closed = false;
                                                boolean finished = false;

                                                @Override
                                                public void onOpened() {
                                                    if (!opened) {
                                                        opened = true;
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoStarted();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onClosed(final boolean skipped) {
                                                    if (!closed) {
                                                        closed = true;
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoCompleted(skipped);
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onFinished() {
                                                    if (!finished) {
                                                        finished = true;
                                                        reportDismissed();
                                                    }
                                                }
                                            });
                                        }
                                        e.show(activity);
                                    }
                                } else if (adInstance instanceof HyperMxLoadedAd) {
                                    final HyperMxLoadedAd e = (HyperMxLoadedAd) adInstance;
                                    if (null != activity) {
                                        HyperMxSession controller = e.getSession();
                                        if (controller != null) {
                                            controller.setListener(new HyperMxSession.HyperMxSessionListener() {
                                                boolean finished = false;
                                            });
                                        }
                                        e.show(activity);
                                    }
                                } else if (adInstance instanceof TapjoyLoadedAd) {
                                    final TapjoyLoadedAd e = (TapjoyLoadedAd) adInstance;
                                    if (activity != null) {
                                        TapjoyAd controller = e.getTapjoyAd();
                                        if (controller != null) {
                                            // Shown, closed and dismissed map to videoStarted,
                                            // videoCompleted and the dismissal report, each once
                                            // per listener.
                                            controller.setListener(new TapjoyAdHolder.TapjoyAdListener() {
                                                boolean shown = false;
                                                boolean closed = false;
                                                boolean dismissed = false;

                                                @Override
                                                public void onShown() {
                                                    if (!shown) {
                                                        shown = true;
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoStarted();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onClosed(final boolean skipped) {
                                                    if (!closed) {
                                                        closed = true;
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoCompleted(skipped);
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onDismissed() {
                                                    if (!dismissed) {
                                                        dismissed = true;
                                                        reportDismissed();
                                                    }
                                                }
                                            });
                                        }
                                        e.show(activity);
                                    }

                                } else if (adInstance instanceof VungleLoadedAd) {
                                    final VungleLoadedAd e = (VungleLoadedAd) adInstance;
                                    if (activity != null) {
                                        VungleAdHolder controller = e.getHolder();
                                        if (controller != null) {
                                            // Only start and close are mapped here; dismissal for
                                            // this type comes from an ON_DISMISSED property or
                                            // from release.
                                            controller.setListener(new VungleAdHolder.VungleAdListener() {
                                                boolean started = false;
                                                boolean closed = false;

                                                @Override
                                                public void onShown() {
                                                    if (!started) {
                                                        started = true;
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoStarted();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onClosed(final boolean skipped) {
                                                    if (!closed) {
                                                        closed = true;
                                                        taskExecutor.getExecutor().execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.videoCompleted(skipped);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                        e.show(activity);
                                    }
                                }
                                // Set only after the per-type setup, so a release that runs before
                                // this point reports no onAdClosed for the ad.
                                presentedAd = adInstance;
                                LOG.debug("present ad " + presentedAd);
                                // onAdReady is reported only after the view is added and any
                                // network show call has returned.
                                loadedAd.getAdInstance().getLoadedParams().getCallback().onAdReady(getPlacementType());
                                // The impression goes to the listener on the executor; a throw
                                // earlier in this task skips it.
                                taskExecutor.getExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.adImpression();
                                        }
                                    }
                                });
                            }
                        } catch (
                                final Throwable t)

                        {
                            // A throw anywhere in the posted work is logged here and ends that
                            // task.
                            LOG.error("ERROR: " + t.getMessage(), t);
                        }
                    }
                });
            }
        } catch (
                final Throwable t)

        {
            // Covers the property registration and onAdRequested; the posted task needs its own
            // catch because it runs later, outside this try.
            LOG.error("ERROR: " + t.getMessage(), t);
        }

    }

    /**
     * Stores the state for getLoader; the listener is not notified.
     */
    @Override
    public void setLoader(AdLoadTask error) {
        currentAd = error;
    }

    @Override
    public String getApiKey() {
        return "";
    }

    @Override
    public String getPlacement() {
        return placementId;
    }

    /**
     * Sent with onAdRequested and onAdReady in showAd; release passes the same constant directly.
     */
    @Override
    public PlacementType getPlacementType() {
        return PlacementType.INTERSTITIAL;
    }

    /**
     * A skipped ad is reported to the listener as adFailedToLoad, and the activity opened for it
     * closes.
     */
    @Override
    public void onAdSkipped(LoadedAd3 ad) {
        LOG.debug("ad was skipped");
        // Copied to a local so the posted finish targets the activity attached now, even if
        // release clears the field before the post runs.
        final InterstitialActivity opened = activity;
        if (opened != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    opened.finish();
                }
            });
        }
        // Reported whether or not an activity was attached.
        taskExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.adFailedToLoad();
                }
            }
        });
    }

    @Override
    public AdLoadTask getLoader() {
        return currentAd;
    }

    /**
     * Reports the same adFailedToLoad as a skipped ad but leaves any attached activity open.
     */
    @Override
    public void onAdFailed() {
        LOG.debug("coulnd't load ad");
        taskExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.adFailedToLoad();
                }
            }
        });
    }

    @Override
    public Map<String, String> getExtras() {
        // A new copy on each call, so changes a caller makes to it never reach the stored extras.
        return new HashMap<>(extras);
    }

    /**
     * Ends the presentation. The YuMe session is stopped and destroyed only while an activity is
     * attached. A presented ad hears onAdClosed, and the listener adDismissed unless its source
     * reported that already. Clearing the fields makes later property events and pending posted
     * work do nothing, and a second call reports no onAdClosed.
     */
    public void release() {
        // The shared session is stopped, detached and destroyed in that order; a throw skips the
        // remaining session steps but not the rest of release.
        if(activity!=null) {
            try {
                    YuMeAdManager adController = YuMeAdProvider.session;
                    if (adController != null) {
                        adController.stopAd();
                        adController.clearActivity();
                        adController.destroy();
                    }
            } catch (Throwable _t) {
                LOG.error("ERROR:", _t);
            }
        }
        // Read once into a local; onAdClosed goes to the ad's own callback before the listener's
        // dismissal report.
        final AdInstance presentedAd = this.presentedAd;
        if (null != presentedAd) {
            presentedAd.getLoadedParams().getCallback().onAdClosed(PlacementType.INTERSTITIAL);
            reportDismissed();
        }
        // dismissReported is never reset, so this controller reports adDismissed at most once
        // across all the ads it presents.
        this.presentedAd = null;
        this.adContainer = null;
        this.activity = null;
    }

    /**
     * Reports adDismissed to the listener on the executor, the first time only.
     */
    private void reportDismissed() {
        // compareAndSet keeps the report to one even when a network callback, a property event and
        // release each try it on different threads.
        if (dismissReported.compareAndSet(false, true)) {
            taskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    listener.adDismissed();
                }
            });
        }
    }

    /**
     * Posts view work to the main thread, the only one that may change attached views; a failure
     * is logged.
     */
    private void runOnMain(final Runnable work) {
        // The wrapper keeps an exception thrown by the work from escaping into the main looper,
        // where it would end the app's main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (Throwable t) {
                    LOG.error("ERROR:", t);
                }
            }
        });
    }

    /**
     * Holds the latest write from showAd, DISABLE_BACK or a finished click-after-complete video;
     * it is false only before the first showAd or after a DISABLE_BACK of "true".
     */
    public boolean isBackAllowed() {
        return backAllowed;
    }
}
