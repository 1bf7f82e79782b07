/*
 * Drives AdEngine end to end under Robolectric. Each test builds a placement id with the placement
 * helper, then calls loadAd and polls until the Request handler records an outcome. To present,
 * the test calls presentIfLoaded and waits until either showAd or onAdSkipped fires. The current
 * activity and VunglePub.failLoads are static, and the engine comes from AdEngine.getInstance. So
 * setUp installs a fresh activity, and tearDown clears both static values and stops the server
 * before the next test.
 */
package com.welrenex.postitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.vungle.publisher.VunglePub;
import com.welrenex.android.LoopbackRun;
import com.welrenex.postitial.loader.LoadedAd;

import loopback.AssetService;
import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import welrenex.AdLoadTask;
import welrenex.AdMobAd;
import welrenex.AdRequestHandler;
import welrenex.AndroidEnvironment;
import welrenex.LoadedAd3;
import welrenex.NetworkUtils;
import welrenex.NoAdResult;
import welrenex.PlacementType;
import welrenex.SkippedAdResult;
import welrenex.TapjoyLoadedAd;

/**
 * Loads through AdEngine against the API stand-in, whose client config comes from the placement
 * id, and the network SDKs' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEngineTest {

    /**
     * Built in setUp for each test and stopped in tearDown.
     */
    private LoopbackAdServer server;
    private AdEngine engine;

    /** The host's side of one request, as the engine calls it. */
    static class Request implements AdRequestHandler {
        /**
         * The fields below are volatile so the test thread, polling them in await, sees writes
         * made by the engine's callbacks.
         */
        final String placement;
        final Map<String, String> extras = new HashMap<String, String>();
        /**
         * The engine hands this in through setLoader. Tests read it afterwards to peek at or
         * consume the ad directly.
         */
        volatile AdLoadTask loader;
        /**
         * Null until onAdReady or onAdFailed runs. load waits only for it to become non-null, so a
         * failed load also returns.
         */
        volatile String outcome;
        volatile LoadedAd shown;
        volatile LoadedAd3 skipped;

        Request(String placement) {
            this.placement = placement;
        }

        public void onAdReady() {
            outcome = "loaded";
        }

        public void onAdFailed() {
            outcome = "failed";
        }

        public void showAd(LoadedAd ad) {
            shown = ad;
        }

        public void onAdSkipped(LoadedAd3 event) {
            skipped = event;
        }

        public void setLoader(AdLoadTask loader) {
            this.loader = loader;
        }

        public AdLoadTask getLoader() {
            return loader;
        }

        public String getApiKey() {
            return "";
        }

        public String getPlacement() {
            return placement;
        }

        /**
         * Every request in these tests is an interstitial.
         */
        public PlacementType getPlacementType() {
            return PlacementType.INTERSTITIAL;
        }

        public Map<String, String> getExtras() {
            return extras;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Adds an asset route to the LoopbackRun server, so a placement's assets option can point
        // at server.baseUrl() plus "/assets/".
        server = new LoopbackRun().server.route("/assets", new AssetService());
        engine = AdEngine.getInstance(new AndroidEnvironment(RuntimeEnvironment.getApplication()));
        // Installs a fully set-up activity through the static setter. tearDown resets it to null
        // so one test's activity does not carry over to the next.
        AndroidEnvironment.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        // failLoads is static, so it must be reset here or VunglePub loads in later tests would
        // keep failing.
        VunglePub.failLoads = false;
        AndroidEnvironment.setActivity(null);
        server.stop();
    }

    /** A placement id whose config has one placement per source type, with these settings. */
    private static String placement(String name, String sources, String settings, String options) throws Exception {
        // Example: placement("skip", "4", "TAPJOY_SDK_KEY=k", "&interval=60") gives
        // "skip?sources=4&partnerAdSourceAccountId=TAPJOY_SDK_KEY%3Dk&interval=60". Only the
        // settings are URL-encoded, so options are appended raw and must be empty or start with
        // '&'.
        return name + "?sources=" + sources + "&partnerAdSourceAccountId=" + URLEncoder.encode(settings, "UTF-8") + options;
    }

    /**
     * Polls for up to 20 seconds and drains the main looper each round, so callbacks posted to the
     * main thread get to run. It returns quietly on timeout and leaves the caller's assertions to
     * fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Request load(Request request) throws InterruptedException {
        engine.loadAd(request);
        await(() -> request.outcome != null);
        return request;
    }

    private LoadedAd present(Request request) throws InterruptedException {
        engine.presentIfLoaded(request);
        // Returns the shown ad, or null when the engine skipped the placement instead.
        await(() -> request.shown != null || request.skipped != null);
        return request.shown;
    }

    @Test
    public void theWaterfallPassesANetworkWithoutAdAndGivesTheNextNetworksAd() throws Exception {
        // The VunglePub source fails, so the waterfall has to move past it to the other listed
        // source.
        VunglePub.failLoads = true;
        // The assets URL is encoded so its own slashes and colon stay inside one query value.
        String assets = "&assets=" + URLEncoder.encode(server.baseUrl() + "/assets/", "UTF-8");
        Request request = load(new Request(placement("waterfall", "2,4",
                "VUNGLE_APP_ID=v;VUNGLE_PLACEMENT_ID=waterfall;TAPJOY_SDK_KEY=k;LOAD_TIMEOUT_MS=1000", assets)));

        assertEquals("loaded", request.outcome);
        assertTrue(engine.isAdLoaded(request));
        LoadedAd ad = present(request);
        assertTrue(ad.getAdInstance() instanceof TapjoyLoadedAd);
        // Slot 2 shows the ad came from the config's second placement, not the first.
        assertEquals(2, ad.getPlacementConfig().getSlot());
        // Presenting consumes the ad, so the request no longer counts as loaded.
        assertFalse(engine.isAdLoaded(request));
        // The fetch synced the assets and learned the public IP address.
        File assetsDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "postitial-configuration/postitial-assets");
        assertTrue(new File(assetsDir, "close").length() > 0);
        assertEquals("127.0.0.1", NetworkUtils.getPublicIp());
    }

    @Test
    public void userDataReachesTheRequestHeadersAndRequestExtrasOverrideIt() throws Exception {
        AdEngine.addUserData("AGE", "33");
        AdEngine.addUserData("GENDER", "m");
        Request request = new Request(placement("userdata", "9", "ADMOB_AD_UNIT_ID=u", ""));
        // The extra overrides the stored GENDER for this request. AGE has no extra and keeps its
        // stored "33".
        request.extras.put("GENDER", "f");
        load(request);

        LoadedAd ad = present(request);
        assertTrue(ad.getAdInstance() instanceof AdMobAd);
        // User data reaches the ad's properties with a "USER_DATA_" prefix on each key.
        assertEquals("33", ad.getAdInstance().getPropertyStates().getValue("USER_DATA_AGE"));
        assertEquals("f", ad.getAdInstance().getPropertyStates().getValue("USER_DATA_GENDER"));
    }

    @Test
    public void aFailedShowChanceSkipsThePlacementAndTheNextLoadUsesTheSubsequentChance() throws Exception {
        // With firstPercentage=0 the first show attempt never passes, and subsequentPercentage=100
        // lets every later one pass.
        String id = placement("skip", "4", "TAPJOY_SDK_KEY=k", "&firstPercentage=0&subsequentPercentage=100&interval=60");
        Request first = load(new Request(id));
        assertEquals("loaded", first.outcome);
        // The load itself succeeds. Only presenting is refused, which is reported through
        // onAdSkipped with a SkippedAdResult.
        assertNull(present(first));
        assertTrue(first.skipped instanceof SkippedAdResult);

        Request second = load(new Request(id));
        assertTrue(present(second).getAdInstance() instanceof TapjoyLoadedAd);
    }

    @Test
    public void aNetworkThatDoesNotAnswerInTimeGivesNoAd() throws Exception {
        // With loads failing, the sole source never delivers, and LOAD_TIMEOUT_MS=300 caps how
        // long it is waited on.
        VunglePub.failLoads = true;
        long start = System.currentTimeMillis();
        Request request = load(new Request(placement("slow", "2", "VUNGLE_APP_ID=v;VUNGLE_PLACEMENT_ID=slow;LOAD_TIMEOUT_MS=300", "")));
        assertEquals("failed", request.outcome);
        assertFalse(engine.isAdLoaded(request));
        // The whole load must fail well inside 4750 ms, which shows the timeout ended the wait
        // rather than await's 20-second limit.
        assertTrue(System.currentTimeMillis() - start < 4750);
    }

    @Test
    public void aLoadedAdExpiresAfterItsRefreshInterval() throws Exception {
        // With refreshInterval=2 the loaded ad must stay loaded for over 500 ms and then expire
        // within await's limit.
        Request request = load(new Request(placement("expiry", "4", "TAPJOY_SDK_KEY=k", "&refreshInterval=2")));
        assertTrue(engine.isAdLoaded(request));
        long loaded = System.currentTimeMillis();
        await(() -> !engine.isAdLoaded(request));
        assertFalse(engine.isAdLoaded(request));
        assertTrue(System.currentTimeMillis() - loaded > 500);
        // Once the ad has expired, the loader has nothing left to consume.
        assertNull(request.loader.consumeAd());
    }

    @Test
    public void withAdsDisabledNoNetworkIsAskedAndTheRequestFails() throws Exception {
        // With adsEnabled=false the loader holds a NoAdResult rather than null, and the request
        // fails.
        Request request = load(new Request(placement("off", "4", "TAPJOY_SDK_KEY=k", "&adsEnabled=false")));
        assertEquals("failed", request.outcome);
        assertFalse(engine.isAdLoaded(request));
        assertTrue(request.loader.peekAd() instanceof NoAdResult);
    }
}
