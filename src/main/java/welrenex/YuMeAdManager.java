/*
 * Owns at most one YuMeSdkWrapper for a domain and config ID and guards it with the instance
 * monitor. init builds the wrapper lazily and hands it the last known activity. While no wrapper
 * exists, the show, stop, listener and activity calls only do their local part, and isAdAvailable
 * answers false. An init failure reported by the SDK calls back into destroy.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.yume.android.sdk.YuMeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeAdManager {
    private static final Logger LOG = LoggerFactory.getLogger(YuMeAdManager.class);

    private final String domain;
    private final String configId;
    private Context context;
    private YuMeSdkWrapper sdkWrapper;
    private Activity activity;

    public interface AdEventListener {
        void onPlaying();

        void onFinished(boolean wasManuallyStopped);

        void onClicked();
    }

    /**
     * Set only when the wrapper constructor throws AdShowException (API level below 16), after
     * which init never tries again; YuMeException and AdLoadException leave it false, so a later
     * init call retries.
     */
    private boolean initDisabled;

    public YuMeAdManager(Context context,
                         String configId,
                         String domain) {
        this.context = context;
        this.configId = configId;
        this.domain = domain;
    }


    /**
     * The wrapper tells its listener onFinished(true) before asking the SDK to stop; an SDK error
     * is logged and not passed on.
     */
    public void stopAd() {
        synchronized (this) {
            if (sdkWrapper != null) {
                try {
                    sdkWrapper.stopAdAndNotify();
                } catch (YuMeException e) {
                    LOG.error("ERROR:", e);
                }
            }
        }
    }

    public void setActivity(Activity ac) {
        synchronized (this) {
            this.activity = ac;
            if (sdkWrapper != null) {
                sdkWrapper.setActivity(ac);
            }
        }
    }


    public void showAd(FrameLayout tileContainer) {
        synchronized (this) {
            if (sdkWrapper != null) {
                sdkWrapper.showAd(tileContainer);
            }
        }
    }

    public void setListener(AdEventListener listener) {
        synchronized (this) {
            if (sdkWrapper != null) {
                sdkWrapper.setListener(listener);
            }
        }
    }

    /**
     * The same false answer covers both a missing wrapper and a YuMeException from the SDK check,
     * so callers cannot tell the two apart.
     */
    public boolean isAdAvailable(boolean allowCachedAds) {
        synchronized (this) {
            if (sdkWrapper != null) {
                try {
                    return sdkWrapper.isAdAvailable(allowCachedAds);
                } catch (YuMeException e) {
                    LOG.error("ERROR:", e);
                }
            }
        }
        return false;
    }

    public void init() {
        synchronized (this) {
            if (this.sdkWrapper == null && initDisabled == false) {
                try {
                    this.sdkWrapper = new YuMeSdkWrapper(this.context, this.domain, this.configId,
                            new Callback2<Void, Void>() {
                                @Override
                                public Void call(Void input) {
                                    // destroy takes this same monitor; Java monitors are
                                    // reentrant, so an event delivered on the thread that is
                                    // already inside init does not block here.
                                    LOG.debug("INIT FAILED DISABLING");
                                    // Runs from the SDK's INIT_FAILED event, or when prefetching
                                    // cannot start after a successful init.
                                    destroy();
                                    return null;
                                }
                            });
                    // The activity may have been set before any wrapper existed; passing it now
                    // gives the new wrapper the current one.
                    if (activity != null) {
                        this.sdkWrapper.setActivity(activity);
                    }
                } catch (AdShowException e) {
                    LOG.error("ERROR:", e);
                    initDisabled = true;
                } catch (YuMeException e) {
                    LOG.error("ERROR:", e);
                } catch (AdLoadException e) {
                    LOG.error("ERROR:", e);
                }
            }
        }
    }

    /**
     * Detaches the activity and stops any playing ad through release. The sdkWrapper field is left
     * as it is, so a later init finds it non-null and builds nothing new.
     */
    public void destroy() {
        synchronized (this) {
            if (this.sdkWrapper != null) {
                try {
                    this.sdkWrapper.setActivity(null);
                    this.sdkWrapper.release();
                } catch (YuMeException e) {
                    LOG.error("ERROR:", e);
                }
            }
        }
    }

    /**
     * Has the same effect as setActivity(null): both the stored activity and the wrapper's copy
     * become null.
     */
    public void clearActivity() {
        synchronized (this) {
            this.activity = null;
            if (sdkWrapper != null) {
                sdkWrapper.setActivity(null);
            }
        }
    }
}
