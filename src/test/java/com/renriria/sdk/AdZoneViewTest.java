package com.renriria.sdk;

import static com.renriria.sdk.AdZoneTestSupport.ZONE;
import static com.renriria.sdk.AdZoneTestSupport.loadCreative;
import static com.renriria.sdk.AdZoneTestSupport.send;
import static com.renriria.sdk.AdZoneTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdZoneViewTest {
    private LoopbackAdServer server;
    private Activity host;
    private AdZoneView banner;
    private final AdZoneTestSupport.Events events = new AdZoneTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        server = AdZoneTestSupport.startAdServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(host);
        // The banner has to sit in the Activity's content, because expand moves the creative under
        // android.R.id.content and collapse moves it back.
        banner = new AdZoneView(host);
        content.addView(banner);
        host.setContentView(content);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads the banner's ad and plays the creative up to the bridge's loaded message. */
    private WebView loadBanner() throws Exception {
        banner.loadAd(ZONE, events);
        // The request must be ready before its WebView is read; loadCreative expects a page
        // already handed to it.
        waitFor(() -> banner.getExpandableRequest().isReadyToShow());
        WebView creative = banner.getAdWebView();
        loadCreative(creative);
        assertEquals("mraidbridge.setIsViewable(true);", shadowOf(creative).getLastEvaluatedJavascript());
        assertTrue(events.list.isEmpty());
        assertTrue(send(creative, "mraid://loaded"));
        assertEquals(Arrays.asList("OnLoaded"), events.list);
        return creative;
    }

    @Test
    public void bannerLoadsShowsExpandsAndCollapses() throws Exception {
        WebView creative = loadBanner();
        banner.showAd();
        assertEquals(AdRequest.AdZoneAdRequestState.SHOWN, banner.getExpandableRequest().getAdRequestState());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Expanded, the creative sits in a container whose parent is the content view, and the
        // close button is visible.
        assertTrue(send(creative, "mraid://expand"));
        assertEquals(MraidState.EXPANDED, creative.getTag(R.id.FM_MRAIDState));
        assertSame(host.findViewById(android.R.id.content), ((View) creative.getParent()).getParent());
        assertEquals(View.VISIBLE, banner.getExpandableRequest().getCloseImageButton().getVisibility());

        // Close puts the creative back as the banner's direct child and returns its state tag to
        // DEFAULT.
        banner.getExpandableRequest().getCloseImageButton().performClick();
        assertSame(banner, creative.getParent());
        assertEquals(MraidState.DEFAULT, creative.getTag(R.id.FM_MRAIDState));
        assertEquals(Arrays.asList("OnLoaded", "OnExpanded", "OnCollapsed"), events.list);
    }

    @Test
    public void bannerExpandedTwiceCollapsesIntoItsPlace() throws Exception {
        WebView creative = loadBanner();
        banner.showAd();
        // A second expand while already expanded must still leave close able to return the
        // creative to the banner.
        assertTrue(send(creative, "mraid://expand"));
        assertTrue(send(creative, "mraid://expand"));
        assertTrue(send(creative, "mraid://close"));
        assertSame(banner, creative.getParent());
    }

    @Test
    public void clearingTheBannerShutsItsOrientationThreadDown() throws Exception {
        loadBanner();
        // Read by reflection because the field is private. The executor is taken before clearAd so
        // its shutdown can be checked afterwards.
        Field field = AdRequest.class.getDeclaredField("orientationExecutor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(banner.getExpandableRequest());
        banner.clearAd();
        assertTrue(executor.isShutdown());
    }

    @Test
    public void creativeCommandsAreAnsweredThroughTheBridge() throws Exception {
        WebView creative = loadBanner();
        banner.showAd();

        // The URL parameter is percent-decoded into an ACTION_VIEW intent. The command is
        // acknowledged to the creative and counted as OnClicked.
        assertTrue(send(creative, "mraid://open?url=https%3A%2F%2Fadzone.example%2Fclick"));
        Intent click = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(Uri.parse("https://adzone.example/click"), click.getData());
        assertEquals("mraidbridge.nativeCallComplete(\"open\");", shadowOf(creative).getLastEvaluatedJavascript());

        // Every command, known or not, is acknowledged with its name minus the query: for example,
        // "playVideo?url=v.mp4" becomes nativeCallComplete("playVideo").
        for (String command : new String[] {"playVideo?url=v.mp4", "storePicture?url=p.png", "createCalendarEvent", "somethingElse"}) {
            assertTrue(send(creative, "mraid://" + command));
            assertEquals("mraidbridge.nativeCallComplete(\"" + command.replaceAll("\\?.*", "") + "\");",
                    shadowOf(creative).getLastEvaluatedJavascript());
        }

        // Orientation properties apply only to a full-screen ad: an inline banner gets an error.
        send(creative, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
        assertTrue(shadowOf(creative).getLastEvaluatedJavascript().startsWith("mraidbridge.notifyErrorEvent('not in fullscreen mode'"));

        // Expanded with the creative's own close button, orientation is forced until it closes.
        assertTrue(send(creative, "mraid://expand?shouldUseCustomClose=true"));
        View close = banner.getExpandableRequest().getCloseImageButton();
        assertEquals(0f, close.getAlpha(), 0f);
        send(creative, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
        // Once expanded, orientation properties are applied to the host Activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        assertTrue(send(creative, "mraid://usecustomclose?shouldUseCustomClose=false"));
        assertEquals(1f, close.getAlpha(), 0f);
        assertTrue(send(creative, "mraid://close"));
        // Closing clears the forced orientation back to UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());
        // The open command gave OnClicked, and the single expand and close gave one OnExpanded and
        // one OnCollapsed.
        assertEquals(Arrays.asList("OnLoaded", "OnClicked", "OnExpanded", "OnCollapsed"), events.list);
    }
}
