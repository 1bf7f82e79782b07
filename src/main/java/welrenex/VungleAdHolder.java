/*
 * Keeps at most one VungleAd together with the latest activity, and passes the activity to the ad
 * whenever either one changes, with every change made under the holder's lock. createAd builds an
 * ad only when none exists and blocked is false. clearAd releases and drops the ad, while playAd
 * plays it and then drops it, so each VungleAd plays at most once. isReady and hasInitFailed
 * return false when there is no ad.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VungleAdHolder {

    /**
     * While true, createAd builds no ad.
     */
    private boolean blocked;

    public void playAd(Activity activity) {
        synchronized (this) {
            if (vungleAd != null) {
                vungleAd.playAd(activity);
                // The ad is dropped after it plays, so a second show does nothing until createAd
                // runs again.
                vungleAd = null;
            }
        }

    }

    public interface VungleAdListener {
        void onShown();

        void onClosed(boolean success);
    }

    private final boolean rewarded;
    private Activity activity;
    private final Map<String, String> params;
    public VungleAd vungleAd;
    private final String placementId;
    private final Context context;
    private final String appId;
    private static final Logger log = LoggerFactory.getLogger(VungleAdHolder.class);

    public VungleAdHolder(Context context, String appId, String placementId, boolean rewarded, Map<String, String> params) {
        this.context = context;
        this.appId = appId;
        this.rewarded = rewarded;

        this.params = params;
        this.placementId = placementId;
    }

    /**
     * Only reaches an ad that exists at this moment; the listener is not kept for ads created
     * later.
     */
    public void setListener(VungleAdListener listener) {
        synchronized (this) {
            if (vungleAd != null) {
                vungleAd.setListener(listener);
            }
        }
    }

    /**
     * Returns false when no ad exists, even if an earlier ad's init failed.
     */
    public boolean hasInitFailed() {
        if (vungleAd != null) {
            return vungleAd.hasInitFailed();
        }
        return false;
    }

    public void createAd() {
        synchronized (this) {
            if (vungleAd == null) {
                if (!blocked) {
                    vungleAd = new VungleAd(context, appId, placementId, rewarded, params);
                    if (activity != null) {
                        // An ad created after an activity was attached is handed that activity at
                        // once, which can start its SDK init.
                        vungleAd.onActivity(activity);
                    }
                }
            }
        }
    }

    public void attachActivity(Activity activity) {
        synchronized (this) {
            this.activity = activity;
            if (vungleAd != null) {
                vungleAd.onActivity(activity);
            }
        }
    }

    public void clearAd() {
        synchronized (this) {
            if (vungleAd != null) {
                vungleAd.release();
                vungleAd = null;
            }
        }
    }

    /**
     * Clears the stored activity and pauses the SDK through onActivity(null); the ad itself is
     * kept.
     */
    public void onActivityDestroyed() {
        synchronized (this) {
            activity = null;
            if (vungleAd != null) {
                vungleAd.onActivity(null);
            }
        }
    }

    public boolean isReady() {
        synchronized (this) {
            if (vungleAd != null) {
                return vungleAd.isAvailable();
            }
        }
        return false;
    }

}
