/*
 * Tests MoPub's AppTracker interstitial and rewarded video adapters against a loopback server.
 * Every callback from both listener kinds goes into one events list. Loads end in no fill because
 * no ad is cached. A module shown afterwards still reports through the adapter: shown, clicked and
 * dismissed for the interstitial; started, clicked, closed and completed for the rewarded video. A
 * missing api_key must fail as a configuration error before any request reaches the server.
 */
package com.mopub.mobileads;

import static com.apptracker.android.AppTrackerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.apptracker.android.AppTrackerTestSupport;
import com.apptracker.android.track.AppTracker;
import com.mopub.common.MoPubReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTrackerAdaptersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * The rewarded callbacks use this key value, "key1", as their id. Without a key, the adapter's
     * class name is used instead.
     */
    private final Map<String, String> key = Map.of("api_key", "key1");
    private LoopbackAdServer server;

    private final CustomEventInterstitial.CustomEventInterstitialListener interstitialListener =
            new CustomEventInterstitial.CustomEventInterstitialListener() {
                public void onInterstitialLoaded() {
                    events.add("loaded");
                }

                public void onInterstitialFailed(MoPubErrorCode errorCode) {
                    events.add("failed " + errorCode);
                }

                public void onInterstitialShown() {
                    events.add("shown");
                }

                public void onInterstitialClicked() {
                    events.add("clicked");
                }

                public void onInterstitialDismissed() {
                    events.add("dismissed");
                }
            };

    @Before
    public void setUp() throws Exception {
        server = AppTrackerTestSupport.startServer();
        // The rewarded listener is process-wide, so tearDown resets it, together with AppTracker's
        // module listener.
        MoPubRewardedVideoManager.setListener(new MoPubRewardedVideoManager.Listener() {
            public void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> c, String id) {
                events.add("loadSuccess " + id);
            }

            public void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) {
                events.add("loadFailure " + id + " " + error);
            }

            public void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> c, String id) {
                events.add("started " + id);
            }

            public void onRewardedVideoClicked(Class<? extends CustomEventRewardedVideo> c, String id) {
                events.add("clicked " + id);
            }

            public void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> c, String id) {
                events.add("closed " + id);
            }

            public void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> c, String id, MoPubReward reward) {
                events.add("completed " + id);
            }

            public void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) {
                events.add("playbackError " + id + " " + error);
            }
        });
    }

    @After
    public void tearDown() {
        MoPubRewardedVideoManager.setListener(null);
        AppTracker.setModuleListener(null);
        server.stop();
    }

    /**
     * The module's first child is a WebView, and overriding a URL load in it counts as a click.
     * The last child is clicked to close the module. Idling the main looper runs the callbacks
     * that were posted there before the caller asserts.
     */
    private static void clickAndClose(ViewGroup root) {
        WebView web = (WebView) root.getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://landing.example/");
        root.getChildAt(root.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialLoadEndsOnTheCacheAndItsShowIsReported() {
        AppTrackerInterstitial interstitial = new AppTrackerInterstitial();
        interstitial.loadInterstitial(app, interstitialListener, new HashMap<>(), key);
        // the encrypted cache's cipher is hidden, so no ad is cached
        await(() -> !events.isEmpty());
        assertEquals(List.of("failed NO_FILL"), events);

        // Showing after a failed load still displays a module, and its shown, clicked and
        // dismissed events are recorded after the failure.
        interstitial.showInterstitial();
        clickAndClose(AppTrackerTestSupport.shownModule());
        assertEquals(List.of("failed NO_FILL", "shown", "clicked", "dismissed"), events);
    }

    @Test
    public void rewardedLoadEndsOnTheCacheAndAShownVideoIsRewarded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppTrackerRewardedVideo rewarded = new AppTrackerRewardedVideo();
        // With api_key present, the check returns true and a load may follow.
        assertTrue(rewarded.checkAndInitializeSdk(activity, new HashMap<>(), key));
        rewarded.loadWithSdkInitialized(activity, new HashMap<>(), key);
        // the encrypted cache's cipher is hidden, so no ad is cached
        await(() -> !events.isEmpty());
        // Nothing is cached, so no video is available, and showing reports a playback error with
        // the same NETWORK_NO_FILL code as the load.
        assertFalse(rewarded.hasVideoAvailable());
        rewarded.showVideo();
        assertEquals(List.of("loadFailure key1 NETWORK_NO_FILL", "playbackError key1 NETWORK_NO_FILL"), events);
        events.clear();

        // a module that the app shows itself reports through the adapter
        AppTracker.loadModule(app, "reward");
        ViewGroup root = AppTrackerTestSupport.shownModule();
        // The second child is the video. Completing it records nothing at once: "completed" comes
        // last, after the close.
        VideoView video = (VideoView) root.getChildAt(1);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        clickAndClose(root);
        assertEquals(List.of("started key1", "clicked key1", "closed key1", "completed key1"), events);
    }

    @Test
    public void missingApiKeyIsAConfigurationError() throws Exception {
        // Without api_key, the interstitial fails at once. The rewarded check returns false and
        // reports a load failure, and the load reports it again, so there are two identical
        // entries.
        new AppTrackerInterstitial().loadInterstitial(app, interstitialListener, new HashMap<>(), new HashMap<>());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppTrackerRewardedVideo rewarded = new AppTrackerRewardedVideo();
        assertFalse(rewarded.checkAndInitializeSdk(activity, new HashMap<>(), new HashMap<>()));
        rewarded.loadWithSdkInitialized(activity, new HashMap<>(), new HashMap<>());
        assertEquals(List.of("failed ADAPTER_CONFIGURATION_ERROR",
                "loadFailure AppTrackerRewardedVideo ADAPTER_CONFIGURATION_ERROR",
                "loadFailure AppTrackerRewardedVideo ADAPTER_CONFIGURATION_ERROR"), events);
        // No configuration failure may send a request to the loopback server.
        assertTrue(server.requests().isEmpty());
    }
}
