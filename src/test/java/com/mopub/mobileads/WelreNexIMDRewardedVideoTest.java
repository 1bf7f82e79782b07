/*
 * Tests the WelreNex rewarded video adapter through MoPub's rewarded listener against a
 * LoopbackRun. The run serves placements and opens the interstitial activity. Callbacks can be
 * recorded from other threads, so the event list is synchronized, and every step waits with await
 * until the expected entries appear before asserting.
 */
package com.mopub.mobileads;

import static com.welrenex.android.LoopbackRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import com.mopub.common.MoPubReward;
import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.LoopbackRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import welrenex.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WelreNexIMDRewardedVideoTest {
    /**
     * await reads this list while callbacks add to it, hence the synchronized wrapper.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
    private LoopbackRun run;

    @Before
    public void setUp() throws Exception {
        run = new LoopbackRun();
        MoPubRewardedVideoManager.setListener(new MoPubRewardedVideoManager.Listener() {
            public void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> c, String id) { events.add("loaded " + id); }
            public void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) { events.add("failed " + id + " " + error); }
            public void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> c, String id) { events.add("started"); }
            public void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> c, String id) { events.add("closed"); }
            public void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> c, String id, MoPubReward reward) {
                events.add("completed " + reward.getLabel() + " " + reward.getAmount());
            }
        });
    }

    @After
    public void tearDown() {
        MoPubRewardedVideoManager.setListener(null);
        run.server.stop();
    }

    /**
     * The check must return true for the placement before the load is made. The method returns
     * once the first event, a success or a failure, is recorded, and the caller decides which it
     * expects.
     */
    private WelreNexIMDRewardedVideo load(String placement) throws Exception {
        WelreNexIMDRewardedVideo video = new WelreNexIMDRewardedVideo();
        Map<String, String> server = new HashMap<String, String>();
        server.put(WelreNexIMDRewardedVideo.PID_KEY, placement);
        assertTrue(video.checkAndInitializeSdk(launcher, new HashMap<String, Object>(), server));
        video.loadWithSdkInitialized(launcher, new HashMap<String, Object>(), server);
        await("load answered", () -> !events.isEmpty());
        return video;
    }

    /** MoPub loads and shows a WelreNex rewarded video, watched to its end and closed. */
    @Test
    public void rewardsAWatchedVideo() throws Exception {
        String placement = run.ownServerPlacement("mopub", 1, "");
        WelreNexIMDRewardedVideo video = load(placement);
        // Removing the load event leaves the list empty, so the waits below count 2 entries for
        // completed and 3 for closed.
        assertEquals("loaded " + placement, events.remove(0));
        assertTrue(video.hasVideoAvailable());

        video.showVideo();
        ActivityController<InterstitialActivity> activity = run.openedInterstitial();
        await("started", () -> events.contains("started"));
        VideoView player = activity.get().findViewById(ViewIds.VIDEO_VIEW);
        // Setting the duration to 1000 ms and seeking to 1000 puts playback at its end, which
        // produces the completed callback.
        shadowOf(player).setDuration(1000);
        player.seekTo(1000);
        await("completed", () -> events.size() == 2);
        // The close button ends the activity, giving the closed event.
        activity.get().findViewById(ViewIds.CLOSE_BUTTON).performClick();
        await("closed", () -> events.size() == 3);
        assertEquals(Arrays.asList("started", "completed WelreNexIMDRewardedVideoCompleted 1", "closed"), events);
    }

    /** Without a placement id the adapter fails at once; a placement without an ad gives no fill. */
    @Test
    public void missingPlacementIdAndNoFillFailTheLoad() throws Exception {
        WelreNexIMDRewardedVideo video = new WelreNexIMDRewardedVideo();
        // Without a placement id, the check returns false and reports the failure with the
        // adapter's class name as the id.
        assertFalse(video.checkAndInitializeSdk(launcher, new HashMap<String, Object>(), new HashMap<String, String>()));
        await("failed", () -> !events.isEmpty());
        assertEquals("failed WelreNexIMDRewardedVideo ADAPTER_CONFIGURATION_ERROR", events.remove(0));

        // The placement string is passed unchanged; its load ends with NETWORK_NO_FILL as the only
        // event.
        video = load("none?sources=");
        assertEquals(Collections.singletonList("failed none?sources= NETWORK_NO_FILL"), events);
        assertFalse(video.hasVideoAvailable());
    }
}
