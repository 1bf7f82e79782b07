package com.mopub.mobileads;

import static com.renriria.sdk.AdZoneTestSupport.ZONE;
import static com.renriria.sdk.AdZoneTestSupport.loadCreative;
import static com.renriria.sdk.AdZoneTestSupport.send;
import static com.renriria.sdk.AdZoneTestSupport.setNetwork;
import static com.renriria.sdk.AdZoneTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.mopub.common.MoPubReward;
import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdZoneTestSupport;
import com.renriria.sdk.AdZoneView;
import com.renriria.sdk.InterstitialActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdZoneCustomEventsTest {
    private LoopbackAdServer server;
    private Activity host;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        server = AdZoneTestSupport.startAdServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The rewarded video listener is process-wide, so each test registers its own recorder and
        // clears it in tearDown.
        MoPubRewardedVideoManager.setListener(events);
    }

    @After
    public void tearDown() {
        MoPubRewardedVideoManager.setListener(null);
        server.stop();
    }

    /**
     * Server extras holding only the zone id under "adZoneID". The error test passes "" and
     * "no-ad-zone" here.
     */
    private static Map<String, String> zone(String id) {
        return Collections.singletonMap("adZoneID", id);
    }

    /**
     * getDeclaredField searches only the owner's own class, not its superclasses. The cast is
     * unchecked, so a wrong target type fails only where the value is used.
     */
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Plays the interstitial's pre-load, then its show in InterstitialActivity. */
    private ActivityController<InterstitialActivity> loadAndShow(Object adapter, Runnable show) throws Exception {
        // The request must reach PRELOAD before its WebView has a creative to load. The same
        // creative is loaded again after the activity is set up.
        AdRequest request = field(adapter, "mAdRequest");
        waitFor(() -> request.getAdRequestState() == AdRequest.AdZoneAdRequestState.PRELOAD);
        loadCreative((WebView) request.getAdView());
        show.run();
        ActivityController<InterstitialActivity> screen =
                Robolectric.buildActivity(InterstitialActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        loadCreative((WebView) request.getAdView());
        return screen;
    }

    @Test
    public void bannerReportsLoadedClickedExpandedAndCollapsed() throws Exception {
        AdZoneCustomBanner banner = new AdZoneCustomBanner();
        banner.loadBanner(host, events, null, zone(ZONE));
        AdZoneView view = field(banner, "mAdView");
        WebView creative = AdZoneTestSupport.webViewOf(view);
        // Waits until the banner has handed markup to its WebView through loadDataWithBaseURL.
        waitFor(() -> shadowOf(creative).getLastLoadDataWithBaseURL() != null);
        loadCreative(creative);
        // The loaded message is what produces onBannerLoaded with the AdZoneView, checked against
        // the recorded view next.
        send(creative, "mraid://loaded");
        assertSame(view, events.bannerView);
        // Attaches the banner to the host's content before the click, expand and close messages
        // are sent.
        host.setContentView(view);
        send(creative, "mraid://open?url=https%3A%2F%2Fadzone.example%2F");
        send(creative, "mraid://expand");
        // Open, expand and close map to clicked, expanded and collapsed, in that order after
        // loaded.
        send(creative, "mraid://close");
        assertEquals(Arrays.asList("onBannerLoaded", "onBannerClicked", "onBannerExpanded", "onBannerCollapsed"), events.list);
    }

    @Test
    public void interstitialReportsLoadedShownAndDismissed() throws Exception {
        AdZoneCustomInterstitial interstitial = new AdZoneCustomInterstitial();
        interstitial.loadInterstitial(host, events, null, zone(ZONE));
        // Pausing, stopping and destroying the interstitial activity is what yields
        // onInterstitialDismissed.
        loadAndShow(interstitial, interstitial::showInterstitial).pause().stop().destroy();
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialDismissed"), events.list);
    }

    @Test
    public void rewardedVideoReportsLoadStartRewardAndClose() throws Exception {
        AdZoneCustomRewardedVideo rewarded = new AdZoneCustomRewardedVideo();
        rewarded.loadWithSdkInitialized(host, null, zone(ZONE));
        ActivityController<InterstitialActivity> screen = loadAndShow(rewarded, rewarded::showVideo);
        AdRequest request = field(rewarded, "mAdRequest");
        // The reward message gives onRewardedVideoCompleted before the close; "zone-1" is the id
        // the adapter reports for this zone.
        send((WebView) request.getAdView(), "adzone://reward");
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("onRewardedVideoLoadSuccess zone-1", "onRewardedVideoStarted zone-1",
                "onRewardedVideoCompleted zone-1", "onRewardedVideoClosed zone-1"), events.list);
    }

    @Test
    public void adaptersMapSdkErrorsToMoPubErrors() throws Exception {
        // The empty zone id fails as ADAPTER_CONFIGURATION_ERROR, and "no-ad-zone" fails as
        // UNSPECIFIED. The wait for two entries keeps their order ahead of the rewarded events.
        new AdZoneCustomBanner().loadBanner(host, events, null, zone(""));
        new AdZoneCustomInterstitial().loadInterstitial(host, events, null, zone("no-ad-zone"));
        waitFor(() -> events.list.size() == 2);

        AdZoneCustomRewardedVideo rewarded = new AdZoneCustomRewardedVideo();
        rewarded.loadWithSdkInitialized(host, null, zone(ZONE));
        AdRequest request = field(rewarded, "mAdRequest");
        waitFor(() -> request.getAdRequestState() == AdRequest.AdZoneAdRequestState.PRELOAD);
        loadCreative((WebView) request.getAdView());
        // With the request's context lost, the first show reports VIDEO_PLAYBACK_ERROR. After
        // onInvalidate, the second show reports VIDEO_NOT_AVAILABLE.
        AdZoneTestSupport.loseContext(request);
        rewarded.showVideo();
        rewarded.onInvalidate();
        rewarded.showVideo();

        // With the server stopped, the interstitial load fails as SERVER_ERROR. The wait for six
        // entries makes sure it is recorded before the next step.
        server.stop();
        new AdZoneCustomInterstitial().loadInterstitial(host, events, null, zone(ZONE));
        waitFor(() -> events.list.size() == 6);
        setNetwork(false);
        // There is no wait after this load, so the NO_CONNECTION failure must be reported before
        // the call returns.
        new AdZoneCustomRewardedVideo().loadWithSdkInitialized(host, null, zone(ZONE));
        assertEquals(Arrays.asList("onBannerFailed ADAPTER_CONFIGURATION_ERROR", "onInterstitialFailed UNSPECIFIED",
                "onRewardedVideoLoadSuccess zone-1", "onRewardedVideoPlaybackError zone-1 VIDEO_PLAYBACK_ERROR",
                "onRewardedVideoPlaybackError zone-1 VIDEO_NOT_AVAILABLE", "onInterstitialFailed SERVER_ERROR",
                "onRewardedVideoLoadFailure zone-1 NO_CONNECTION"), events.list);
    }

    /** Records the adapters' events to MoPub. */
    static final class Events implements CustomEventBanner.CustomEventBannerListener,
            CustomEventInterstitial.CustomEventInterstitialListener, MoPubRewardedVideoManager.Listener {
        /**
         * Entries are the callback name, followed by the rewarded id and error code where the
         * callback has them.
         */
        final List<String> list = new ArrayList<>();
        View bannerView;

        @Override public void onBannerLoaded(View view) { bannerView = view; list.add("onBannerLoaded"); }
        @Override public void onBannerFailed(MoPubErrorCode error) { list.add("onBannerFailed " + error); }
        @Override public void onBannerClicked() { list.add("onBannerClicked"); }
        @Override public void onBannerExpanded() { list.add("onBannerExpanded"); }
        @Override public void onBannerCollapsed() { list.add("onBannerCollapsed"); }
        @Override public void onInterstitialLoaded() { list.add("onInterstitialLoaded"); }
        @Override public void onInterstitialFailed(MoPubErrorCode error) { list.add("onInterstitialFailed " + error); }
        @Override public void onInterstitialShown() { list.add("onInterstitialShown"); }
        @Override public void onInterstitialClicked() { list.add("onInterstitialClicked"); }
        @Override public void onInterstitialDismissed() { list.add("onInterstitialDismissed"); }
        @Override public void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> c, String id) { list.add("onRewardedVideoLoadSuccess " + id); }
        @Override public void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) { list.add("onRewardedVideoLoadFailure " + id + " " + error); }
        @Override public void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> c, String id) { list.add("onRewardedVideoStarted " + id); }
        @Override public void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> c, String id) { list.add("onRewardedVideoClosed " + id); }
        @Override public void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> c, String id, MoPubReward reward) { list.add("onRewardedVideoCompleted " + id); }
        @Override public void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) { list.add("onRewardedVideoPlaybackError " + id + " " + error); }
    }
}
