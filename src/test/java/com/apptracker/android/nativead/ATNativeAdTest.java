/*
 * Exercises ATNativeAd against a loopback server that answers every native request with no usable
 * ads, so loads end in listener failures and the tests build ads directly from JSON. Every
 * tracking URL carries its own event name, which lets count() tell impressions, clicks and media
 * events apart. setUp starts the server and a session for each test and clears the day throttle,
 * so a test's first load also sends the ac request. The static requestPending flag is reset
 * because a load left pending by an earlier test would drop later ones.
 */
package com.apptracker.android.nativead;

import static com.apptracker.android.AppTrackerTestSupport.await;
import static com.apptracker.android.AppTrackerTestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.apptracker.android.AppTrackerTestSupport;
import com.apptracker.android.track.AppTracker;

import java.util.ArrayList;
import java.util.List;

import loopback.LoopbackAdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATNativeAdTest {

    /**
     * Listed in track-code order: code 0 fires mediaStart and code 13 mediaSkip, as
     * eachTrackCodeFiresItsOwnUrls asserts.
     */
    private static final List<String> EVENTS = List.of("mediaStart", "mediaProgress25", "mediaProgress50",
            "mediaProgress75", "mediaEnd", "mediaMute", "mediaUnmute", "mediaPause", "mediaResume", "mediaReplay",
            "mediaFullscreen", "mediaExitFullscreen", "mediaAcceptInvitation", "mediaSkip");
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackAdServer server;
    private Recorder recorder;

    /**
     * Records every listener callback in arrival order, so tests can assert both content and
     * count.
     */
    static class Recorder implements ATNativeListener {
        final List<ATNativeAd> loaded = new ArrayList<>();
        final List<String> failed = new ArrayList<>();
        final List<ATNativeAd> clicked = new ArrayList<>();

        public void onAdsLoaded(ATNativeAdCollection collection) {
            loaded.addAll(collection.getAds());
        }

        public void onAdsFailed(String errorMessage) {
            failed.add(errorMessage);
        }

        public void onAdClicked(ATNativeAd ad) {
            clicked.add(ad);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppTrackerTestSupport.startServer();
        AppTracker.startSession(context, "key1");
        ATNativeAd.requestPending = false;
        // commit rather than apply, so the cleared throttle is written before the first load reads
        // it.
        prefs().edit().clear().commit();
    }

    /** The throttle's store; its name and key are hidden in the code, which uses the empty string. */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads as the app does, which hands the listener on; the stand-in has no ads the client can read. */
    private void load() {
        // A fresh Recorder per load; clicks on ads built after a load are expected in that load's
        // recorder, so tests that click call load before ad().
        recorder = new Recorder();
        ATNativeAd.loadAds(context, recorder, new ATNativeAdOptions());
        await(() -> !recorder.failed.isEmpty());
    }

    /** A video ad built as the code parses one (plain-text keys only), its URLs on the stand-in. */
    private ATNativeAd ad() throws Exception {
        String base = server.baseUrl() + "/apptracker/";
        // Each event gets one URL ending in event=<name>; a duration of 30 gives getDuration a
        // known answer.
        JSONObject video = new JSONObject().put("duration", 30);
        for (String event : EVENTS) {
            video.put(event + "Urls", new JSONArray().put(base + "track?event=" + event));
        }
        // The icon URL asks the server for a 64 by 64 image, which the download test checks by
        // width.
        return new ATNativeAd(new JSONObject().put("textTitle", "Ad").put("textCallToAction", "Install")
                .put("mediaType", "Video").put("video", video).put("iconUrl", base + "image?w=64&h=64")
                .put("marketplaceAppId", "com.example.advertised").put("clickUrl", base + "track?event=click")
                .put("impressionUrls", new JSONArray().put(base + "track?event=impression"))
                .put("clickTrackingUrls", new JSONArray().put(base + "track?event=clickTracking"))
                .put("appDetectedTrackingUrl", base + "track?event=appDetected"));
    }

    private FrameLayout shownView() {
        // A set-up Activity gives the frame a window, so visibility checks can see it; the
        // TextView child is there to be clicked.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(new TextView(activity));
        activity.setContentView(frame);
        return frame;
    }

    @Test
    public void loadAdsFiresAcThenEndsInNoFill() {
        load();
        // The single native request returns nothing usable, so the listener hears only "no fill"
        // and no ads.
        assertEquals(List.of("no fill"), recorder.failed);
        assertTrue(recorder.loaded.isEmpty());
        assertEquals(1, count(server, "track", "ac"));
        assertEquals(1, count(server, "native", null));
    }

    @Test
    public void registeredAdTracksOpensWatchesAndDownloads() throws Exception {
        load();
        ATNativeAd ad = ad();
        assertEquals("Ad", ad.getTitle());
        assertEquals("Install", ad.getCallToAction());
        assertEquals("Video", ad.getMediaType());
        assertEquals(30, ad.getDuration());

        FrameLayout view = shownView();
        ad.registerViewForInteraction(view);
        // Registering a visible view is enough for the impression; no click is needed.
        await(() -> count(server, "track", "impression") == 1);

        // Clicking a child, not the frame itself, still reaches the ad's click handling.
        view.getChildAt(0).performClick();
        assertEquals(List.of(ad), recorder.clicked);
        await(() -> count(server, "track", "clickTracking") == 1);
        Application app = (Application) context;
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("click", opened.getData().getQueryParameter("event"));
        // Besides opening the click URL as an Activity, the click starts the track package's
        // AppTrackerService.
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(com.apptracker.android.track.AppTrackerService.class.getName(), watch.getComponent().getClassName());

        // Track codes are public constants; the start code maps to the mediaStart URLs.
        ad.doTrackEvent(ATNativeAd.ATNativeAdTrackStart);
        await(() -> count(server, "track", "mediaStart") == 1);

        Bitmap[] icon = new Bitmap[1];
        // The callback runs asynchronously, so the test waits for the bitmap before reading its
        // width.
        ad.downloadImage(ATNativeAdImageType.ATNativeAdImageTypeIcon, bitmap -> icon[0] = bitmap);
        await(() -> icon[0] != null);
        assertEquals(64, icon[0].getWidth());
    }

    @Test
    public void acRequestRunsAtMostOnceADay() {
        load();
        // The second load sends its native request but no ac request, since less than a day has
        // passed.
        load();
        assertEquals(2, count(server, "native", null));
        assertEquals(1, count(server, "ac", null));
        // Backdating the stored time by 25 hours (90,000,000 ms) passes the one-day limit, so the
        // third load sends ac again.
        prefs().edit().putLong("", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        load();
        assertEquals(2, count(server, "ac", null));
    }

    @Test
    public void secondLoadWhileOneIsInFlightIsDropped() {
        // A current timestamp makes the throttle skip ac, so each load sends only its native
        // request.
        prefs().edit().putLong("", System.currentTimeMillis()).commit();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        ATNativeAd.loadAds(context, first, new ATNativeAdOptions());
        // Made while the first is pending, so it is dropped and its listener never hears back.
        ATNativeAd.loadAds(context, second, new ATNativeAdOptions());
        await(() -> !first.failed.isEmpty());
        // the next load, once the first is answered, goes through, behind any request of the second
        Recorder third = new Recorder();
        ATNativeAd.loadAds(context, third, new ATNativeAdOptions());
        await(() -> !third.failed.isEmpty());
        // The first and third loads each sent one native request; the dropped second sent none.
        assertEquals(2, count(server, "native", null));
        assertTrue(second.loaded.isEmpty() && second.failed.isEmpty());
    }

    @Test
    public void loadFailuresReachTheListener() throws Exception {
        List<String> errors = new ArrayList<>();
        // An empty object ends in "no fill", and a native value that is not JSON ends in "data
        // error".
        for (String answer : new String[] { "{}", "{\"native\":\"not json\"}" }) {
            LoopbackAdServer other = LoopbackAdServer.start()
                    .route("/apptracker", request -> LoopbackAdServer.Response.text(200, "application/json", answer));
            AppTracker.setServerUrl(other.baseUrl() + "/apptracker");
            prefs().edit().clear().commit();
            Recorder recorder = new Recorder();
            ATNativeAd.loadAds(context, recorder, new ATNativeAdOptions());
            await(() -> !recorder.failed.isEmpty());
            errors.addAll(recorder.failed);
            other.stop();
        }
        // AppTracker still points at the last stopped server, so this load cannot connect and
        // fails as "network unavailable".
        Recorder recorder = new Recorder();
        ATNativeAd.loadAds(context, recorder, new ATNativeAdOptions());
        await(() -> !recorder.failed.isEmpty());
        errors.addAll(recorder.failed);
        assertEquals(List.of("no fill", "data error", "network unavailable"), errors);
    }

    @Test
    public void viewBelongsToTheAdThatRegisteredItLast() throws Exception {
        load();
        List<ATNativeAd> ads = List.of(ad(), ad());
        FrameLayout view = shownView();
        ads.get(0).registerViewForInteraction(view);
        ads.get(1).registerViewForInteraction(view);
        // Clicking the frame reaches only the second ad, because the last registration takes the
        // view.
        view.performClick();
        assertEquals(List.of(ads.get(1)), recorder.clicked);
        ads.get(0).unregisterView();
        ads.get(1).unregisterView();
        // After both ads unregister, the click reaches no listener.
        view.performClick();
        assertEquals(1, recorder.clicked.size());
    }

    @Test
    public void impressionsAndClickTrackingFireOnce() throws Exception {
        load();
        ATNativeAd ad = ad();
        ad.registerViewForInteraction(shownView());
        await(() -> count(server, "track", "impression") == 1);
        FrameLayout other = shownView();
        // Registering the same ad on a second view must not send a second impression.
        ad.registerViewForInteraction(other);
        other.performClick();
        other.performClick();
        // The listener hears every click, while clickTracking is sent only once per ad.
        assertEquals(2, recorder.clicked.size());
        // the second view's first visibility check runs now, so a repeated impression would be sent before mediaEnd
        shadowOf(Looper.getMainLooper()).idle();
        ad.doTrackEvent(ATNativeAd.ATNativeAdTrackEnd);
        await(() -> count(server, "track", "mediaEnd") == 1);
        assertEquals(1, count(server, "track", "impression"));
        assertEquals(1, count(server, "track", "clickTracking"));
    }

    @Test
    public void eachTrackCodeFiresItsOwnUrls() throws Exception {
        ATNativeAd ad = ad();
        // No load here: the codes are sent directly, and only the media events they fire are
        // counted.
        for (int code = 0; code <= 13; code++) {
            ad.doTrackEvent(code);
        }
        List<String> events = new ArrayList<>();
        // The list is rebuilt on each poll because requests keep arriving; the order check assumes
        // they arrive in code order.
        await(() -> {
            events.clear();
            for (LoopbackAdServer.Request r : server.requests()) {
                if (r.path.endsWith("/track") && r.query.get("event").startsWith("media")) {
                    events.add(r.query.get("event"));
                }
            }
            return events.size() == 14;
        });
        assertEquals(EVENTS, events);
    }
}
