/*
 * Drives one ad load on a supplied executor: startLoad submits a task that waits for the client
 * state to initialize, then either records NoAdResult when ads are disabled or fetches through a
 * fresh AdFetcher, retrying while delays remain. The outcome is kept in currentAd and announced
 * through Callback.onLoaded as a separate executor task. A loaded ad that expires gets an expiry
 * task that cancels the whole loader after its refresh interval. consumeAd, peekAd and hasAd read
 * the result under the instance lock, and cancel or consumeAd end the loader for good once a load
 * has started.
 */
package welrenex;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads one ad in the background, retrying through a list of delays, and keeps the outcome in
 * currentAd until it is consumed or the loader is cancelled.
 */
public class AdLoadTask {

    private final static Logger logger = LoggerFactory.getLogger(AdLoadTask.class);
    private final AppEnvironment deviceInfo;
    private final ExecutorService executor;
    private final welrenex.Callback tracker;
    private final AdClient.ClientState state;
    private final ShowPolicy policy;
    private final ReadableCache<PlacementConfig, AdRequestFactoryProvider> store;
    /**
     * Passed unchanged to every AdFetcher built by loadAd.
     */
    private final Map<String, String> extras;
    /**
     * Fields are volatile and also written under the instance lock, so readers see the latest
     * task, ad and cancelled flag.
     */
    private volatile Future<?> loadTask;
    /**
     * Null before the first result and after cancel; otherwise the latest NoAdResult,
     * SkippedAdResult or LoadedAd.
     */
    private volatile LoadedAd3 currentAd;
    private volatile Future<?> expiryTask;
    /**
     * Set only by cancel once a load has started, and never reset, so a cancelled loader stays
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Only stores its collaborators; nothing runs until startLoad.
     */
    public AdLoadTask(AppEnvironment deviceInfo, ExecutorService executor,
                     welrenex.Callback tracker, AdClient.ClientState state, ShowPolicy policy,
                     ReadableCache<PlacementConfig, AdRequestFactoryProvider> store, Map<String, String> extras) {
        this.extras = extras;
        this.state = state;
        this.policy = policy;
        this.deviceInfo = deviceInfo;
        this.executor = executor;
        this.tracker = tracker;
        this.store = store;
    }

    /**
     * Delay is in milliseconds. A delay of zero or less schedules nothing, so the ad never
     * expires.
     */
    private void scheduleExpiry(final long delay, final Callback callback) {
        synchronized (this) {
            logger.debug("expire load");
            if (delay > 0) {
                expiryTask = executor.submit(new Runnable() {

                    public void run() {
                        try {
                            // The expiry sleeps on one of the executor's workers and holds it for
                            // the whole delay.
                            Thread.sleep(delay);
                            // Passing true makes cancel shut the executor down, which ends any
                            // running load along with the expiry.
                            cancel(true);
                        } catch (InterruptedException e) {
                            // cancel interrupts this sleep through expiryTask.cancel(true), so an
                            // ad already consumed or cancelled never triggers a second cancel
                            // here.
                            logger.warn("interrupted 1", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Each run removes one entry from the front of delays, so the list shrinks on every retry. An
     * empty list ends with NoAdResult.
     */
    private void retryLoad(final List<Integer> delays, final Callback callback) {
        synchronized (this) {
            // loadTask always names the newest task; the old one is remembered so it can be
            // cancelled after the swap.
            Future<?> oldTask = loadTask;
            loadTask = executor.submit(new Runnable() {

                public void run() {
                    if (delays.size() > 0) {
                        int delay = delays.remove(0);
                        try {
                            StopWatch watch1 = new StopWatch();
                            watch1.start();
                            // Waits in 100 ms steps for the client state. This loop never gives
                            // up, so only an interrupt ends it early.
                            while (!state.isInitialized()) {
                                Thread.sleep(100L);
                            }

                            // With ads disabled, the loader settles on NoAdResult without using up
                            // the remaining delays.
                            if (!state.isAdsEnabled()) {
                                // The tracker runs here, as on a failed fetch in loadAd, before
                                // the NoAdResult is stored.
                                tracker.execute();
                                LoadedAd3 result = new NoAdResult();
                                // currentAd is set before onLoaded is queued, so the callback
                                // always sees the new result.
                                synchronized (AdLoadTask.this) {
                                    currentAd = result;
                                }
                                // The callback runs as its own task rather than on the loading
                                // thread.
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onLoaded();
                                    }
                                });
                            } else {
                                if (delay > 0) {
                                    // Delay entries are seconds. For example, 5 waits 5000 ms.
                                    Thread.sleep(delay * 1000);
                                }
                                // Each attempt builds a new AdFetcher from the same collaborators.
                                LoadedAd3 result1 = loadAd();
                                logger.debug("loadAttempt " + result1);
                                // A SkippedAdResult is final, just like a real ad. Only other
                                // results, such as NoAdResult from a failed fetch, lead to another
                                // retry.
                                if (result1 instanceof LoadedAd || result1 instanceof SkippedAdResult) {
                                    // Only a LoadedAd has a placement config and an instance that
                                    // may expire; a SkippedAdResult is stored without an expiry.
                                    if (result1 instanceof LoadedAd) {
                                        LoadedAd ad = (LoadedAd) result1;
                                        PlacementConfig term = ad.getPlacementConfig();
                                        if (ad.getAdInstance().expires()) {
                                            // Seconds to milliseconds in int arithmetic. For
                                            // example, a refresh interval of 30 expires the ad after 30000 ms.
                                            long expire = term.getRefreshInterval() * 1000;
                                            // The expiry is scheduled before currentAd is set.
                                            // When it fires, cancel(true) clears currentAd and
                                            // sets cancelled, so hasAd turns false and peekAd
                                            // returns null.
                                            scheduleExpiry(expire, callback);
                                        }
                                    }
                                    synchronized (AdLoadTask.this) {
                                        currentAd = result1;
                                    }
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onLoaded();
                                        }
                                    });
                                } else {
                                    // Trace from startLoad: delays is [0], and the first attempt
                                    // removes the 0 and loads at once; a NoAdResult calls
                                    // retryLoad with the now empty list, whose task stores
                                    // NoAdResult and calls onLoaded once.
                                    retryLoad(delays, callback);
                                }
                            }

                        } catch (InterruptedException e) {
                            // An interrupt, from cancel or from a replacing task, ends this run
                            // without storing a result or calling back.
                            logger.error("ERROR:", e);
                        }
                    } else {
                        // Reached when the list is used up: the loader settles on NoAdResult and
                        // still calls back, so an exhausted list yields a callback too.
                        LoadedAd3 result = new NoAdResult();
                        synchronized (AdLoadTask.this) {
                            currentAd = result;
                        }
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoaded();
                            }
                        });
                    }
                }
            });
            // The previous task is cancelled only after its replacement has been submitted.
            if (oldTask != null) {
                // At a retry, retryLoad runs inside the current task, so oldTask is that task and
                // this interrupt reaches it just before it returns.
                oldTask.cancel(true);
            }
        }
    }

    /**
     * A LoadException becomes NoAdResult, which the caller treats as grounds to retry.
     */
    private LoadedAd3 loadAd() {
        logger.debug("attempt ad load");
        LoadedAd3 toShow = null;
        try {
            // Only LoadException is turned into NoAdResult; any other exception from fetch ends
            // the task without a stored result or a callback.
            toShow = new AdFetcher(deviceInfo, tracker, state, policy, store, extras).fetch();
        } catch (LoadException e) {
            tracker.execute();
            logger.error("couldn't load ad", e);
            toShow = new NoAdResult();
        }
        return toShow;
    }

    /**
     * Hands back the current result, which may be null or NoAdResult, and cancels the loader
     * without shutting down its executor. After this, hasAd is false and startLoad throws.
     */
    public LoadedAd3 consumeAd() {
        LoadedAd3 ret = null;
        synchronized (this) {
            logger.debug("consume ad load");
            ret = currentAd;
            // If startLoad was never called, loadTask is null, so this cancel changes nothing: the
            // result is null and the loader can still start.
            cancel(false);
        }
        return ret;
    }

    /**
     * onLoaded is called on an executor worker, never on the thread that called startLoad, so a
     * caller that needs the main thread must switch to it itself.
     */
    public static interface Callback {
        public void onLoaded();
    }

    public void startLoad(Callback callback) {
        synchronized (this) {
            // Only the first call starts loading. Later calls are ignored while a task exists.
            if (cancelled) {
                throw new IllegalStateException("loader was cancelled");
            } else if (loadTask == null) {
                // A mutable ArrayList is required, because each attempt removes its entry with
                // remove(0).
                List<Integer> delays = new ArrayList<Integer>();
                // A single zero entry means one immediate attempt and then NoAdResult if it fails.
                delays.add(0);
                retryLoad(delays, callback);
            }
        }
    }

    /**
     * awaitTermination does not wait: true only adds an asynchronous shutdownNow of the executor,
     * after which this loader cannot run again, while false leaves the executor running.
     */
    public void cancel(boolean awaitTermination) {
        synchronized (this) {
            logger.debug("cancel called");
            try {
                // Cancelling before any load has started changes nothing. In that case the
                // cancelled flag stays false.
                if (loadTask != null) {
                    // Interrupts a running load task, which ends its sleeps and its polling early.
                    loadTask.cancel(true);
                    if (expiryTask != null) {
                        expiryTask.cancel(true);
                    }
                    // Setting cancelled makes later startLoad calls throw and hasAd return false,
                    // while clearing currentAd makes peekAd and consumeAd return null.
                    cancelled = true;
                    currentAd = null;
                    StopWatch watch = new StopWatch();
                    watch.start();
                    if (awaitTermination) {
                        // shutdownNow runs on another pool so that a caller which is itself an
                        // executor worker, such as the expiry task, is not interrupted partway
                        // through this call.
                        AdEngine.shutdownThreads.execute(new Runnable() {

                            public void run() {
                                executor.shutdownNow();
                            }
                        });
                    }
                }
            } catch (Throwable t) {
                // Any Throwable is only logged at debug level, so cancel never throws to its
                // caller, the expiry task included.
                logger.debug("failed cancel", t);
            }
        }
    }

    /**
     * Unlike consumeAd, this leaves the loader running and its state unchanged.
     */
    public LoadedAd3 peekAd() {
        LoadedAd3 exists = null;
        synchronized (this) {
            exists = currentAd;
        }
        return exists;
    }

    public boolean hasAd() {
        boolean exists = false;
        synchronized (this) {
            // A SkippedAdResult counts as an ad here. Only null and NoAdResult do not.
            exists = currentAd != null && !cancelled && !(currentAd instanceof NoAdResult);
        }
        return exists;
    }
}
