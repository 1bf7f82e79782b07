/*
 * Wraps another AdEventsListener so that each event reaches it on the main thread, with any
 * exception from the delegate logged rather than thrown. Each method checks and sets its flag on
 * the caller's thread, then posts the delegate call. Loaded and failed exclude each other, so
 * whichever comes first wins. Dismissal passes only after an impression, and it closes a started
 * video as skipped. The flags are never reset, so after the first event of each kind (dismissal
 * aside), later ones are dropped for the forwarder's whole life.
 */
package welrenex;

import android.os.Looper;

import com.welrenex.android.AdEventsListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainThreadEventForwarder implements AdEventsListener {
    public static final Logger LOG = LoggerFactory.getLogger(MainThreadEventForwarder.class);
    private final AdEventsListener delegate;
    private final MainHandler handler;
    /**
     * Set on the caller's thread before posting, so a duplicate that arrives before the post runs
     * is already dropped.
     */
    private boolean failedFired;
    private boolean loadedFired;
    private boolean startedFired;
    private boolean impressionFired;
    private boolean completedFired;

    /**
     * The delegate may be null; every posted call checks it and then does nothing.
     */
    public MainThreadEventForwarder(AdEventsListener listener) {
        delegate = listener;
        handler = new MainHandler(Looper.getMainLooper());
    }

    @Override
    public void adDismissed() {
        LOG.debug("ad dismissed fired. ad event callback");
        // Dismissal before any impression is dropped. This method keeps no flag of its own, so
        // each dismissal after an impression is forwarded.
        if (impressionFired) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (delegate != null) delegate.adDismissed();
                    } catch (Throwable t) {
                        LOG.error("ERROR", t);
                    }
                }
            });
        }
        // If a video started but never reported completion, dismissal completes it as skipped. An
        // earlier completion makes this a no-op.
        if (startedFired) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Goes through videoCompleted rather than the delegate, so the completedFired
                    // check runs on the main thread after the dismissal post. For example,
                    // impression, videoStarted, then adDismissed with no completion gives the
                    // delegate adDismissed and then videoCompleted(true).
                    videoCompleted(true);
                }
            });
        }
    }

    @Override
    public void adFailedToLoad() {
        // For example, adLoaded then adFailedToLoad: loadedFired is already set, so the failure
        // never reaches the delegate.
        if (!failedFired && !loadedFired) {
            LOG.debug("ad failed ad event callback");
            failedFired = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (delegate != null) delegate.adFailedToLoad();
                    } catch (Throwable t) {
                        LOG.error("ERROR", t);
                    }
                }
            });
        }
    }

    @Override
    public void adImpression() {
        if (!impressionFired) {
            LOG.debug("ad impression ad event callback");
            impressionFired = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (delegate != null) delegate.adImpression();
                    } catch (Throwable t) {
                        LOG.error("ERROR", t);
                    }
                }
            });
        }
    }

    @Override
    public void adLoaded() {
        if (!loadedFired && !failedFired) {
            LOG.debug("ad loaded ad event callback");
            loadedFired = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (delegate != null) delegate.adLoaded();
                    } catch (Throwable t) {
                        LOG.error("ERROR", t);
                    }
                }
            });
        }
    }

    /**
     * Only the first call's skipped value reaches the delegate.
     */
    @Override
    public void videoCompleted(final boolean skipped) {
        if (!completedFired) {
            LOG.debug("ad video comlete ad event callback " + skipped);
            completedFired = true;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (delegate != null) delegate.videoCompleted(skipped);
                    } catch (Throwable t) {
                        LOG.error("ERROR", t);
                    }
                }
            });
        }
    }

    @Override
    public void videoStarted() {

        if (!startedFired) {
            LOG.debug("ad started ad event callback");
            startedFired = true;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (delegate != null) delegate.videoStarted();
                    } catch (Throwable t) {
                        LOG.error("ERROR", t);
                    }
                }
            });
        }
    }
}
