/*
 * Exercises the SDK's start, interstitial and rewarded flows under Robolectric against the HTTPS
 * loopback ad server, which AdZoneTestSupport starts before each test. The SDK's statics are reset
 * at that point, so each test begins as a fresh process. Every callback lands as a string in the
 * shared events list in arrival order, so tests assert whole lists. The load helper waits for the
 * request to reach PRELOAD and plays the creative's page load. The show helper builds
 * InterstitialActivity from the intent the host was asked to start and plays the page again there.
 */
package com.renriria.sdk;

import static com.renriria.sdk.AdZoneTestSupport.ZONE;
import static com.renriria.sdk.AdZoneTestSupport.loadCreative;
import static com.renriria.sdk.AdZoneTestSupport.send;
import static com.renriria.sdk.AdZoneTestSupport.setNetwork;
import static com.renriria.sdk.AdZoneTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdZoneTest {
    /**
     * Started in setUp and stopped in tearDown; its requests() list keeps each call the SDK made,
     * which the interstitial test reads.
     */
    private LoopbackAdServer server;
    private Activity host;
    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty event
     * list.
     */
    private final AdZoneTestSupport.Events events = new AdZoneTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        // Must come before any AdZone call, since it also clears the SDK's static host and
        // advertising-id state.
        server = AdZoneTestSupport.startAdServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startReportsSuccessOnceTheAdvertisingIdIsHad() throws Exception {
        AdZone.Start(RuntimeEnvironment.getApplication(), events, null);
        // Success arrives asynchronously, so the list is polled while the main looper runs.
        waitFor(() -> !events.list.isEmpty());
        assertEquals(Arrays.asList("onSuccess"), events.list);
        assertFalse(IDFA.get().startsWith("00000000"));
    }

    @Test
    public void startFailsWithoutNetworkOrAdvertisingIdAndReportsAgainOnTheNextStart() throws Exception {
        setNetwork(false);
        AdvertisingIdClient.playServicesAvailable = false;
        AdZone.Start(RuntimeEnvironment.getApplication(), events, null);
        // Checked without waiting, so with no network this failure is reported before Start
        // returns.
        assertEquals(Arrays.asList("onFailure 30600"), events.list);
        // The next Start is issued only after IDFA reports that it is uninitialized again.
        waitFor(() -> !IDFA.isInitialized());

        // With a network but still no play services, the second Start fails with a different code,
        // 30000.
        setNetwork(true);
        AdZone.Start(RuntimeEnvironment.getApplication(), events, null);
        waitFor(() -> events.list.size() == 2);
        assertEquals("onFailure 30000", events.list.get(1));

        // Restoring play services lets the third Start succeed; the three results stay in call
        // order in the list.
        AdvertisingIdClient.playServicesAvailable = true;
        AdZone.Start(RuntimeEnvironment.getApplication(), events, null);
        waitFor(() -> events.list.size() == 3);
        assertEquals("onSuccess", events.list.get(2));
    }

    private AdRequest load(AdRequest request) throws Exception {
        // No callback may fire before the creative's page is played; OnLoaded comes only once
        // loadCreative has finished the page.
        waitFor(() -> request.getAdRequestState() == AdRequest.AdZoneAdRequestState.PRELOAD);
        assertTrue(events.list.isEmpty());
        loadCreative((WebView) request.getAdView());
        assertEquals(Arrays.asList("OnLoaded"), events.list);
        return request;
    }

    private ActivityController<InterstitialActivity> show(AdRequest request) {
        // Robolectric only records the intent the host was asked to start, so the screen is built
        // from it here by hand.
        assertTrue(request.Show());
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<InterstitialActivity> screen = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        // The page is played again after the screen is set up; the viewable JavaScript checked by
        // the callers is evaluated after this.
        loadCreative((WebView) request.getAdView());
        return screen;
    }

    @Test
    public void interstitialLoadsShowsTheCreativeAndClosesAfterTheCloseButtonAppears() throws Exception {
        AdRequest request = load(AdZone.Interstitial(host, ZONE, events));
        // The first recorded request is the ad request; its query carries the zone, the
        // advertising id, the device model and the WebView user agent.
        Map<String, String> query = server.requests().get(0).query;
        assertEquals(ZONE, query.get("adzoneid"));
        assertEquals(IDFA.get(), query.get("idfa"));
        assertEquals(Build.MODEL, query.get("model"));
        assertEquals(new WebView(host).getSettings().getUserAgentString(), query.get("ua"));

        ActivityController<InterstitialActivity> screen = show(request);
        WebView creative = (WebView) request.getAdView();
        assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains("AdZone ad for zone " + ZONE));
        assertEquals("mraidbridge.setIsViewable(true);", shadowOf(creative).getLastEvaluatedJavascript());
        View close = request.getCloseImageButton();
        assertEquals(View.INVISIBLE, close.getVisibility());
        // The close button starts INVISIBLE and is visible once six seconds of main-looper time
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // OnCollapsed is in the list by the time the screen is destroyed.
        assertEquals(Arrays.asList("OnLoaded", "OnCollapsed"), events.list);
    }

    @Test
    public void rewardedKeepsTheAdOpenUntilTheCreativeGrantsTheReward() throws Exception {
        AdRequest request = load(AdZone.Rewarded(host, ZONE, events));
        ActivityController<InterstitialActivity> screen = show(request);
        // For a rewarded ad the same six seconds leave the close button hidden, and the back key
        // is consumed (onKeyDown returns true).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        View close = request.getCloseImageButton();
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // The reward message goes through the client's URL override, which returns true. It fires
        // shouldRewardUser, shows the close button and turns back press on.
        assertTrue(send((WebView) request.getAdView(), "adzone://reward"));
        assertEquals(Arrays.asList("OnLoaded", "shouldRewardUser"), events.list);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(request.isBackPressEnabled());
    }

    @Test
    public void requestFailsOnNoFillServerFailureAndNoNetwork() throws Exception {
        // The service has an ad only for ZONE, so this zone ends in OnFailed 30401.
        AdZone.Interstitial(host, "no-ad-zone", events);
        waitFor(() -> events.has("OnFailed 30401"));

        // With the server gone, the request ends in FAILED and reports 30403.
        server.stop();
        AdRequest request = AdZone.Rewarded(host, ZONE, events);
        waitFor(() -> events.has("OnFailed 30403"));
        assertEquals(AdRequest.AdZoneAdRequestState.FAILED, request.getAdRequestState());

        setNetwork(false);
        // With no network, Interstitial returns null and reports 30600 at once, with no wait.
        assertNull(AdZone.Interstitial(host, ZONE, events));
        assertEquals(Arrays.asList("OnFailed 30401", "OnFailed 30403", "OnFailed 30600"), events.list);
    }
}
