/*
 * Drives one InMobi interstitial through load and show. load builds the SDK object with a listener
 * that records the outcome in loadFailed and loadedInterstitial, then queues the SDK load on the
 * main looper. show queues the SDK show and a delayed task, and both that task and the
 * onAdDisplayed callback race to finish the activity handed to show. Dismiss and reward callbacks
 * go to the replaceable listener.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one InMobiInterstitial. Each instance starts its load at most once. The manager polls
 * loadFailed and loadedInterstitial to learn the outcome.
 */
public class InMobiInterstitialAd {
    private final static Logger logger = LoggerFactory.getLogger(InMobiInterstitialAd.class);
    private final String accountId;
    private final String placementId;
    /**
     * Set by the first load with a non-null activity and never cleared, which is what stops later
     * loads.
     */
    private InMobiInterstitial interstitialAd;
    /**
     * Written only from the SDK's failure callback and read by hasLoadFailed.
     */
    private boolean loadFailed;
    /**
     * The default listener does nothing. setListener may replace it with anything, including null,
     * which the callbacks check for.
     */
    private InMobiInterstitialManager.InterstitialListener listener = new InMobiInterstitialManager.InterstitialListener() {
        @Override
        public void onRewarded(boolean awarded) {
        }

        @Override
        public void onDismissed() {
        }
    };
    /**
     * Non-null only between a show call and the first of onAdDisplayed or the delayed task, and
     * holds the activity they will finish.
     */
    private Activity activity = null;
    private final Context context;
    /**
     * Set from onAdLoadSucceeded and never cleared, so after one successful load isLoaded stays
     * true and show can run again.
     */
    private InMobiInterstitial loadedInterstitial;

    /**
     * Only stores the three values; nothing touches the SDK until load.
     */
    public InMobiInterstitialAd(Context context, String accountId, String placementId) {
        this.context = context;
        this.placementId = placementId;
        this.accountId = accountId;
    }

    /**
     * Has no body, so release() currently has no effect on the SDK object.
     */
    private void cleanup() {

    }

    public void release() {
        cleanup();
    }

    public void load(Activity activity) {
        // Bound to the main looper, so the posted load runs on the UI thread whatever thread calls
        // load.
        Handler handler = new Handler(Looper.getMainLooper());
        // Only the first call with a non-null activity creates and loads the ad. Any later call
        // does nothing.
        if (activity != null && interstitialAd == null) {
            // The placement id is used as the numeric ad unit id. Long.parseLong throws
            // NumberFormatException for text such as "12ab" before any SDK object exists, so
            // interstitialAd stays null and a later call tries again.
            String adUnitId = placementId;
            logger.debug("inmobi configure " + accountId + " " + placementId);


            interstitialAd =
                    new InMobiInterstitial(activity, Long.parseLong(adUnitId), new InMobiInterstitial.InterstitialAdListener2() {
                        @Override
                        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                            // Once set, this stays true for this object. Only a new one starts
                            // clean.
                            loadFailed = true;
                        }

                        @Override
                        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {

                        }

                        @Override
                        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                            // A non-null value is what isLoaded() and show() use as the "ready"
                            // test.
                            loadedInterstitial = inMobiInterstitial;
                        }

                        @Override
                        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                            // The field is read once into a local so that a setListener(null)
                            // between the check and the call cannot null it.
                            InMobiInterstitialManager.InterstitialListener l = listener;
                            if (l != null) {
                                l.onDismissed();
                            }

                        }

                        @Override
                        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

                        }

                        @Override
                        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                            // Takes the activity handed to show() and clears the field first. The
                            // 1500 ms fallback in show() then finds null and does not finish it a
                            // second time.
                            final Activity pendingActivity = InMobiInterstitialAd.this.activity;
                            InMobiInterstitialAd.this.activity = null;
                            if (pendingActivity != null) {
                                // A new main-looper handler posts the finish, so it runs on the UI
                                // thread even if the SDK calls back on another thread.
                                MainHandler h = new MainHandler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingActivity.finish();
                                    }
                                });
                            }

                        }

                        @Override
                        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {

                        }

                        @Override
                        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {


                        }

                        @Override
                        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

                        }

                        @Override
                        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                            InMobiInterstitialManager.InterstitialListener l = listener;
                            if (l != null) {
                                // Rewards are always reported as false.
                                l.onRewarded(false);
                            }
                        }
                    }
                    );
            // Extras are set before the load is posted, so they are in place when the SDK load
            // runs.
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("tp", "c_welrenex");
            extras.put("tp-ver", String.valueOf(AppInfo.getAppVersion()));
            interstitialAd.setExtras(extras);
            // The object is built on the calling thread, but load() is posted to the main looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // interstitialAd is read when the task runs, not when it is posted; it is
                    // never reset, so this is the object built above.
                    interstitialAd.load();
                }
            });
        }
    }

    public void setListener(InMobiInterstitialManager.InterstitialListener interstitialListener) {
        // Replaces the listener at once, and callbacks already running keep the one they read.
        listener = interstitialListener;
    }


    /**
     * Does nothing until an ad has loaded. The ad is shown on the main thread. If onAdDisplayed
     * has not finished the activity within 1500 ms, the delayed task does. Whichever runs first
     * clears the field, so the activity is finished only once.
     */
    public void show(Activity activity) {
        // Until onAdLoadSucceeded has run this is a no-op, including after a failed load.
        if (loadedInterstitial != null) {
            logger.debug("Showing ad 3");
            // A second show before either finish path runs replaces the stored activity, so only
            // the later one is finished.
            this.activity = activity;
            MainHandler handler = new MainHandler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadedInterstitial.show();
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Activity pendingActivity = InMobiInterstitialAd.this.activity;
                    InMobiInterstitialAd.this.activity = null;
                    if (pendingActivity != null) {
                        pendingActivity.finish();
                    }
                }
            }, 1500L);
        }


    }

    /**
     * This and hasLoadFailed can both be true at once, since neither flag clears the other.
     */
    public boolean isLoaded() {
        return loadedInterstitial != null;
    }

    public boolean hasLoadFailed() {
        return loadFailed;
    }
}
