/*
 * Test helpers that start a loopback ad server and point AppTracker at it, drive Robolectric's
 * main looper until a condition holds, count recorded server requests by path and event, and build
 * the module Activity that AppTracker launched. await is the only waiting primitive; the other
 * helpers use it or read the server's request log.
 */
package com.apptracker.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.apptracker.android.module.AppModuleActivity;
import com.apptracker.android.track.AppTracker;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import loopback.AppTrackerService;
import loopback.LoopbackAdServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs AppTracker against the stand-in ad service and waits on its background requests. */
public final class AppTrackerTestSupport {

    public static LoopbackAdServer startServer() throws IOException {
        // Callers own the server and must stop it, as the tests do in tearDown.
        LoopbackAdServer server = LoopbackAdServer.start().route("/apptracker", new AppTrackerService());
        AppTracker.setServerUrl(server.baseUrl() + "/apptracker");
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Running queued main-looper tasks delivers callbacks posted there; the short sleep
            // lets background request threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many requests the server got for path (under /apptracker/) and, if not null, event. */
    public static int count(LoopbackAdServer server, String path, String event) {
        int n = 0;
        for (LoopbackAdServer.Request r : server.requests()) {
            // Paths match exactly, so count(server, "track", "ac") counts only /apptracker/track
            // requests with event=ac.
            if (r.path.equals("/apptracker/" + path) && (event == null || event.equals(r.query.get("event")))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Waits for AppTracker to start its module Activity, creates it, and gives its root view:
     * the html's WebView first, the VideoView next for a video ad, the close button last.
     */
    public static ViewGroup shownModule() {
        Intent[] shown = new Intent[1];
        // A one-element array lets the lambda keep the intent it polled, since
        // getNextStartedActivity takes it off Robolectric's queue.
        await(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        AppModuleActivity activity = Robolectric.buildActivity(AppModuleActivity.class, shown[0]).setup().get();
        // Runs work the Activity posted during setup so its views are in place.
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
