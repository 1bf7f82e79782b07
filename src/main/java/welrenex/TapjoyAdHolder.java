/*
 * Owns at most one TapjoyAd at a time and keeps the last activity it was given, so the ad gets
 * connected once both exist, in whichever order they arrive. setActivity, createAd, clearAd and
 * isReady all synchronize on the holder. createAd does nothing while an ad already exists, so a
 * caller that wants a new ad must call clearAd first.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapjoyAdHolder {

    private final boolean rewarded;
    private Activity activity;
    /**
     * Null before createAd and after clearAd.
     */
    public TapjoyAd tapjoyAd;
    private final String placementName;
    private final Map<String, String> params;
    private final String sdkKey;
    private final Context context;
    private static final Logger log = LoggerFactory.getLogger(TapjoyAdHolder.class);

    public TapjoyAdHolder(Context context, String sdkKey, String placementName, boolean rewarded, Map<String, String> params) {
        this.rewarded = rewarded;
        this.placementName = placementName;
        this.context = context;
        this.sdkKey = sdkKey;
        this.params = params;
    }

    /**
     * Giving an activity again does not reconnect an ad that is already connecting, because
     * TapjoyAd.connect acts only on its first accepted call.
     */
    public void setActivity(Activity activity) {
        synchronized (this) {
            this.activity = activity;
            if (tapjoyAd != null) {
                tapjoyAd.connect(activity);
            }
        }
    }

    /**
     * Returns false both when no ad exists and when the current ad has not failed yet.
     */
    public boolean hasConnectFailed() {
        if (tapjoyAd != null) {
            return tapjoyAd.hasConnectFailed();
        }
        return false;
    }

    public TapjoyAd getTapjoyAd() {
        return tapjoyAd;
    }


    public interface TapjoyAdListener {
        void onShown();

        void onClosed(boolean success);

        void onDismissed();
    }

    public void createAd() {
        synchronized (this) {
            if (tapjoyAd == null) {

                tapjoyAd = new TapjoyAd(context, sdkKey, placementName, rewarded, params);
                if (activity != null) {
                    tapjoyAd.connect(activity);
                }
            }
        }
    }

    public void clearAd() {
        synchronized (this) {
            if (tapjoyAd != null) {
                // Clearing only drops the reference; SDK callbacks already registered by the old
                // ad can still fire on it.
                tapjoyAd = null;
            }
        }
    }

    public boolean isReady() {
        synchronized (this) {
            if (tapjoyAd != null) {
                return tapjoyAd.isReady();
            }
        }
        return false;
    }

}
