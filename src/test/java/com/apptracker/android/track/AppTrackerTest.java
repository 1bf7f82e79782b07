/*
 * Drives AppTracker's module flow end to end with a listener that writes each callback as a
 * string, so the test can assert the exact order of cached, loaded, clicked, closed and failed
 * events. A cache request fails before anything is stored, yet a direct load still shows the
 * module's html in a WebView. The server log then shows which tracking requests followed.
 */
package com.apptracker.android.track;

import static com.apptracker.android.AppTrackerTestSupport.await;
import static com.apptracker.android.AppTrackerTestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.apptracker.android.AppTrackerTestSupport;
import com.apptracker.android.listener.AppModuleListener;

import java.util.ArrayList;
import java.util.List;

import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private LoopbackAdServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTrackerTestSupport.startServer();
        AppTracker.startSession(app, "key1");
        AppTracker.setModuleListener(new AppModuleListener() {
            public void onModuleCached(String location) {
                events.add("cached " + location);
            }

            public void onModuleLoaded(String location) {
                events.add("loaded " + location);
            }

            public void onModuleClicked(String location) {
                events.add("clicked " + location);
            }

            public void onModuleClosed(String location, boolean completed) {
                events.add("closed " + location + " " + completed);
            }

            public void onModuleFailed(String location, String error, boolean cached) {
                events.add("failed " + location + " " + error + " " + cached);
            }
        });
    }

    @After
    public void tearDown() {
        // The listener is set through a static method, so it is cleared here to keep this test's
        // list out of later tests.
        AppTracker.setModuleListener(null);
        server.stop();
    }

    @Test
    public void moduleCacheEndsOnItsErrorPathAndShowLoadsTheModule() {
        AppTracker.loadModuleToCache(app, "inapp");
        await(() -> !events.isEmpty());
        // the encrypted cache's cipher name and key are hidden, so no ad can be cached
        assertEquals(List.of("failed inapp cache error false"), events);
        // A failed cache leaves the location not ready.
        assertFalse(AppTracker.isAdReady("inapp"));

        AppTracker.loadModule(app, "inapp");
        // loadModule starts the module Activity; shownModule builds it and returns its root view.
        ViewGroup root = AppTrackerTestSupport.shownModule();
        WebView web = (WebView) root.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Ad for key1 at inapp"));
        // Asking the WebView client to handle a link opens it as an Activity with that URL as its
        // data.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://landing.example/");
        assertEquals("http://landing.example/", shadowOf(app).getNextStartedActivity().getDataString());
        // The last child is the close button, and clicking it finishes the Activity.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertTrue(((Activity) root.getContext()).isFinishing());
        // Loaded, clicked and closed follow the earlier failure, and closed reports false.
        assertEquals(List.of("failed inapp cache error false", "loaded inapp", "clicked inapp", "closed inapp false"),
                events);
        await(() -> count(server, "track", "close") == 1);
        assertEquals(1, count(server, "track", "impression"));
        assertEquals(1, count(server, "track", "clickTracking"));
        // One module request comes from the cache attempt and one from loadModule.
        assertEquals(2, count(server, "module", null));
    }
}
