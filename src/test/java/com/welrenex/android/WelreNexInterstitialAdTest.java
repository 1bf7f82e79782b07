/*
 * Tests WelreNexInterstitialAd end to end on a LoopbackRun. The cases cover own-server HTML and
 * video placements, a series of partner network sources, a placement the show policy skips, no
 * fill and cancel, ad properties, and MainThreadEventForwarder on its own. Events tags any
 * callback that arrives off the main thread, so exact-list assertions also check the delivery
 * thread. setUp adds an offers route and points DraraTixHelper at it. tearDown resets the static
 * failLoads flag, the environment's Activity and the server.
 */
package com.welrenex.android;

import static com.welrenex.android.LoopbackRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.draratix.android.sdk.DraraTixHelper;
import com.vungle.publisher.VunglePub;
import com.welrenex.activities.InterstitialActivity;
import com.welrenex.postitial.AdEngine;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import loopback.DraratixOfferService;

import welrenex.AndroidEnvironment;
import welrenex.InterstitialAdController;
import welrenex.MainThreadEventForwarder;
import welrenex.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WelreNexInterstitialAdTest {
    private LoopbackRun run;

    /** The host's listener: each event, marked when it arrives off the main thread. */
    static class Events implements AdEventsListener {
        /**
         * Synchronized because callbacks may be added from engine threads while the test thread
         * reads the list.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        private void add(String event) {
            // An event off the main thread is stored as, for example, "loaded off main", so it no
            // longer matches the plain names the tests expect.
            seen.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off main");
        }

        public void adLoaded() { add("loaded"); }
        public void adFailedToLoad() { add("failed"); }
        public void adImpression() { add("impression"); }
        public void adDismissed() { add("dismissed"); }
        public void videoStarted() { add("started"); }
        public void videoCompleted(boolean skipped) { add(skipped ? "skipped" : "completed"); }
    }

    @Before
    public void setUp() throws Exception {
        run = new LoopbackRun();
        // DraratixOfferService takes "dist", which matches the distributor id in the network list
        // below.
        run.server.route("/offers", new DraratixOfferService("dist", 500));
        DraraTixHelper.setOfferUrl(run.server.baseUrl() + "/offers");
    }

    @After
    public void tearDown() {
        // Static, and set by the cancel test, so it is cleared for later tests.
        VunglePub.failLoads = false;
        AndroidEnvironment.setActivity(null);
        run.server.stop();
    }

    /** Load, present in InterstitialActivity, close; each event once, on the main thread, round after round. */
    @Test
    public void loadsPresentsAndDismissesAnInterstitial() throws Exception {
        // Six rounds exceed the engine's limit of 4 loads in 10 s, hence the reset at the top of
        // each round. Each round also uses its own placement name.
        for (int round = 0; round < 6; round++) {
            LoopbackRun.forgetRecentLoads();
            Events events = new Events();
            WelreNexInterstitialAd ad = new WelreNexInterstitialAd(run.app, run.ownServerPlacement("w1-" + round, 8, ""),
                    events);
            await("loaded " + round, () -> events.seen.contains("loaded"));
            assertTrue(ad.isAdLoaded());

            ad.presentIfLoaded();
            ActivityController<InterstitialActivity> activity = run.openedInterstitial();
            await("impression", () -> events.seen.contains("impression"));
            ViewGroup container = activity.get().findViewById(ViewIds.AD_CONTAINER);
            assertEquals(1, container.getChildCount());
            // The impression callback and its tracking call are checked separately; the call
            // reaches the server's /track route with e=imp.
            await("impression ping", () -> run.pinged("imp"));
            // Back is allowed once an ad is presented.
            activity.get().onBackPressed();
            assertTrue(activity.get().isFinishing());

            activity.pause().stop().destroy();
            // The dismissal is reported once the Activity is destroyed, and then exactly once.
            await("dismissed", () -> events.seen.contains("dismissed"));
            assertEquals(Arrays.asList("loaded", "impression", "dismissed"), events.seen);
            // A shown ad no longer counts as loaded, so each round needs a new ad.
            assertFalse(ad.isAdLoaded());
        }
    }

    /**
     * The app's Activity goes to the networks: each one's ad loads and shows, and closing it tells the
     * app once, whether or not the network told of its end; a second Tapjoy ad loads in that Activity.
     */
    @Test
    public void networkAdsLoadInTheAppsActivityAndAreDismissedOnce() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each entry is "source:settings". The last entry repeats source 4 with only its SDK key,
        // loaded again in the same host Activity.
        String[] networks = {"2:VUNGLE_APP_ID=v;VUNGLE_PLACEMENT_ID=p", "3:YUME_DOMAIN=d;YUME_CONFIG_ID=c",
                "4:TAPJOY_SDK_KEY=k;TAPJOY_PLACEMENT_NAME=p", "5:INMOBI_ACCOUNT_ID=a;INMOBI_PLACEMENT_ID=12",
                "6:HYPERMX_DISTRIBUTOR_ID=dist;HYPERMX_PROPERTY_ID=app", "9:ADMOB_AD_UNIT_ID=u", "4:TAPJOY_SDK_KEY=k"};
        for (String network : networks) {
            // Only the first two parts are used, so a colon inside the settings would cut them
            // short.
            String[] source = network.split(":");
            LoopbackRun.forgetRecentLoads();
            Events events = new Events();
            // The host Activity, not the application, is passed here so network SDKs load in it.
            // For "9:..." the id becomes "n9?sources=9&partnerAdSourceAccountId=" followed by the
            // URL-encoded settings.
            WelreNexInterstitialAd ad = new WelreNexInterstitialAd(host, "n" + source[0] + "?sources=" + source[0]
                    + "&partnerAdSourceAccountId=" + URLEncoder.encode(source[1], "UTF-8"), events);
            await(network + " loaded", () -> events.seen.contains("loaded"));
            ad.presentIfLoaded();
            ActivityController<InterstitialActivity> activity = run.openedInterstitial();
            await(network + " impression", () -> events.seen.contains("impression"));
            activity.get().findViewById(ViewIds.CLOSE_BUTTON).performClick();
            activity.pause().stop().destroy();
            await(network + " dismissed", () -> events.seen.contains("dismissed"));
            // The extra half second lets a late end callback from the network arrive, so the count
            // below catches a second dismissal.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(network + " " + events.seen, 1, Collections.frequency(events.seen, "dismissed"));
        }
    }

    /** A placement that the show policy skips loads, and the Activity opened to present it closes by itself. */
    @Test
    public void aSkippedPlacementClosesTheActivityOpenedForIt() throws Exception {
        Events events = new Events();
        // firstPercentage=0 makes the show policy skip this placement.
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(run.app, run.ownServerPlacement("skip", 8, "")
                + "&firstPercentage=0", events);
        await("loaded", () -> events.seen.contains("loaded"));
        ad.presentIfLoaded();
        ActivityController<InterstitialActivity> activity = run.openedInterstitial();
        await("closed", () -> activity.get().isFinishing());
        // The load still reports, but no impression or dismissal follows the skipped show.
        assertEquals(Collections.singletonList("loaded"), events.seen);
    }

    /** A config without an ad fails the load; cancel ends a load that is still running. */
    @Test
    public void noFillAndCancelReportAFailedLoad() throws Exception {
        Events noFill = new Events();
        // An empty sources list yields no ad, so the load fails, and presentIfLoaded afterwards
        // starts no Activity.
        WelreNexInterstitialAd empty = new WelreNexInterstitialAd(run.app, "nofill?sources=", noFill);
        await("failed", () -> !noFill.seen.isEmpty());
        assertEquals(Collections.singletonList("failed"), noFill.seen);
        empty.presentIfLoaded();
        assertNull(shadowOf(run.app).getNextStartedActivity());

        VunglePub.failLoads = true;
        Events cancelled = new Events();
        // The settings decode to VUNGLE_APP_ID=v;VUNGLE_PLACEMENT_ID=slow;LOAD_TIMEOUT_MS=20000,
        // so the load can run well past the ten-second check below.
        WelreNexInterstitialAd slow = new WelreNexInterstitialAd(run.app,
                "slow?sources=2&partnerAdSourceAccountId=VUNGLE_APP_ID%3Dv%3BVUNGLE_PLACEMENT_ID%3Dslow%3BLOAD_TIMEOUT_MS%3D20000",
                cancelled);
        Field field = WelreNexInterstitialAd.class.getDeclaredField("controller");
        field.setAccessible(true);
        InterstitialAdController controller = (InterstitialAdController) field.get(slow);
        // Waiting for a loader makes cancel hit a load that is already running, not one that has
        // yet to start.
        await("loading", () -> controller.getLoader() != null);
        long start = System.currentTimeMillis();
        slow.cancel();
        await("failed", () -> !cancelled.seen.isEmpty());
        // The failure must arrive within 10 s, half the 20000 ms load timeout, so it came from
        // cancel.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(Collections.singletonList("failed"), cancelled.seen);
        assertFalse(slow.isAdLoaded());
    }

    /** A video played to its end completes it; one closed before its end is skipped. */
    @Test
    public void aWatchedVideoCompletesAndAClosedOneIsSkipped() throws Exception {
        for (boolean watched : new boolean[] {true, false}) {
            Events events = new Events();
            // Ad type 1 gives a video placement; each pass uses its own schema name.
            WelreNexInterstitialAd ad = new WelreNexInterstitialAd(run.app,
                    run.ownServerPlacement(watched ? "watched" : "closed", 1, ""), events);
            await("loaded", () -> events.seen.contains("loaded"));
            ad.presentIfLoaded();
            ActivityController<InterstitialActivity> activity = run.openedInterstitial();
            await("started", () -> events.seen.contains("started"));
            if (watched) {
                VideoView video = activity.get().findViewById(ViewIds.VIDEO_VIEW);
                // With a 1000 ms duration, seeking to 1000 reaches the end and produces the
                // completion.
                shadowOf(video).setDuration(1000);
                video.seekTo(1000);
                await("completed", () -> events.seen.contains("completed"));
            }
            activity.get().findViewById(ViewIds.CLOSE_BUTTON).performClick();
            // Both cases produce five events, so waiting for the count avoids asserting before the
            // last one arrives.
            await("dismissed", () -> events.seen.contains("dismissed") && events.seen.size() == 5);
            // The impression and the start race each other; the rest keep their order.
            List<String> seen = new ArrayList<String>(events.seen);
            // Only positions 1 and 2 are sorted; "impression" sorts before "started", so either
            // arrival order gives the expected list. An unwatched video reports dismissed before
            // skipped.
            Collections.sort(seen.subList(1, 3));
            assertEquals(watched ? Arrays.asList("loaded", "impression", "started", "completed", "dismissed")
                    : Arrays.asList("loaded", "impression", "started", "dismissed", "skipped"), seen);
            activity.pause().stop().destroy();
        }
    }

    /** The ad's properties disable back, and hide and size the close button, from the engine's thread. */
    @Test
    public void adPropertiesDisableBackAndHideAndSizeTheCloseButton() throws Exception {
        Events events = new Events();
        // The settings start with ';' because they are appended straight after the schema name and
        // port in DEFAULT_SCHEMA.
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(run.app, run.ownServerPlacement("rules", 8,
                ";DISABLE_BACK=true;HIDE_INTERSTITIAL_CLOSE=true;INTERSTITIAL_CLOSE_SIZE=40"), events);
        await("loaded", () -> events.seen.contains("loaded"));
        // The engine's callback thread hands the ad over once the activity's window is up.
        CountDownLatch windowUp = new CountDownLatch(1);
        // This task holds a callbackThreads thread on the latch until the Activity is built, so
        // the handover from presentIfLoaded runs after the window exists.
        AdEngine.callbackThreads.execute(() -> {
            try {
                windowUp.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ad.presentIfLoaded();
        ActivityController<InterstitialActivity> activity = run.openedInterstitial();
        windowUp.countDown();
        // Blocks the test until an empty task submitted after the latch opens has finished on
        // callbackThreads.
        AdEngine.callbackThreads.submit(() -> { }).get();
        // Handed over: the views wait for the main thread to change.
        View close = activity.get().findViewById(ViewIds.CLOSE_BUTTON);
        // Still visible here: the handover posts the view changes to the main looper, and they
        // apply only while await idles it.
        assertEquals(View.VISIBLE, close.getVisibility());
        await("impression", () -> events.seen.contains("impression"));

        assertEquals(View.GONE, close.getVisibility());
        // INTERINTERSTITIAL_CLOSE_SIZE=40 is in dp, converted to pixels by density: at density 2.0
        // it is 80 px each way.
        int px = Math.round(40 * run.app.getResources().getDisplayMetrics().density);
        assertEquals(px, close.getLayoutParams().width);
        assertEquals(px, close.getLayoutParams().height);
        activity.get().onBackPressed();
        // With DISABLE_BACK set, back leaves the Activity open.
        assertFalse(activity.get().isFinishing());
    }

    /** Events from any thread reach the host on the main thread, each once; loaded and failed exclude each other. */
    @Test
    public void eventsReachTheHostOnceEachOnTheMainThread() throws Exception {
        Events events = new Events();
        MainThreadEventForwarder forwarder = new MainThreadEventForwarder(events);
        Thread engine = new Thread(() -> {
            forwarder.adDismissed();
            forwarder.adLoaded();
            forwarder.adFailedToLoad();
            forwarder.adLoaded();
            forwarder.adImpression();
            forwarder.adImpression();
            forwarder.videoCompleted(false);
            forwarder.videoCompleted(true);
            forwarder.adDismissed();
            forwarder.adDismissed();
        });
        engine.start();
        engine.join();
        // The forwarder posts every call to the main looper, so nothing arrives until that looper
        // idles.
        assertTrue(events.seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Five of the ten calls pass: the dismissal before any load is dropped. The first loaded
        // is kept, and the later failed and loaded are dropped. Only the first impression and the
        // first video completion pass, and both final dismissals are delivered.
        assertEquals(Arrays.asList("loaded", "impression", "completed", "dismissed", "dismissed"), events.seen);
    }
}
