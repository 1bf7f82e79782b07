package welrenex;

import android.app.Activity;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one interstitial. Every method reads or writes it under this object's monitor.
 */
public class InMobiInterstitialManager {
    private InMobiInterstitialAd interstitial;
    private boolean loadFailed;
    private final String accountId;
    private final String placementId;
    private final Context context;
    private Activity activity;
    private final static Logger logger = LoggerFactory.getLogger(InMobiInterstitialManager.class);

    public InMobiInterstitialManager(Context context, String accountId, String placementId) {
        this.context = context;
        this.accountId = accountId;
        this.placementId = placementId;
    }

    public void show(Activity activity) {
        // The ad is dropped after show, so isReady() stays false until createInterstitial()
        // runs again.
        synchronized (this) {
            if (interstitial != null) {
                interstitial.show(activity);
                interstitial = null;
            }
        }
    }

    /**
     * With no interstitial, this reports neither failure nor readiness.
     */
    public boolean hasLoadFailed() {
        synchronized (this) {
            if (interstitial != null) {
                return interstitial.hasLoadFailed();
            }
        }
        return false;
    }

    public InMobiInterstitialAd getInterstitial() {
        synchronized (this) {
            return interstitial;
        }
    }

    public static interface InterstitialListener {
        public void onDismissed();

        public void onRewarded(boolean rewarded);
    }

    /**
     * Stores the activity and starts loading on the current interstitial. One that has already
     * started ignores this.
     */
    public void setActivity(Activity activity) {
        synchronized (this) {
            this.activity = activity;
            if (interstitial != null) {
                interstitial.load(activity);
            }
        }
    }

    /**
     * Does nothing if one already exists, so callers must release() first to get a fresh one.
     */
    public void createInterstitial() {
        synchronized (this) {
            if (interstitial != null || loadFailed) {
                return;
            }
            interstitial = new InMobiInterstitialAd(context, accountId, placementId);
            // Without an activity the load waits for setActivity().
            if (activity != null) {
                interstitial.load(activity);
            }
        }

    }

    public void release() {
        synchronized (this) {
            if (interstitial != null) {
                interstitial.release();
                interstitial = null;
            }
        }
    }

    public boolean isReady() {
        synchronized (this) {
            if (interstitial != null) {
                return interstitial.isLoaded();
            }
        }
        return false;
    }
}
