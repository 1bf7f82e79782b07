/*
 * Sets up one run of the WelreNex API against a loopback server. The server routes the API,
 * public-IP and highlander paths, and static setters point the SDK's two API connectors, its IP
 * lookup and its schema loader at it. The constructor also clears AdEngine's static instance and
 * recent-load list by reflection. Tests then build ads with ids from ownServerPlacement, poll with
 * await, take the InterstitialActivity with openedInterstitial and look for tracking calls with
 * pinged.
 */
package com.welrenex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.postitial.AdEngine;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import loopback.HighlanderService;
import loopback.LoopbackAdServer;
import loopback.PublicIpService;
import loopback.WelreNexApiService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import welrenex.NetworkUtils;
import welrenex.PrimaryApiConnector;
import welrenex.SchemaLoader;
import welrenex.SecondaryApiConnector;

/**
 * A run of the public API against the loopback stand-ins: the API service's client config comes
 * from the placement id, and own-server ads from the highlander service.
 */
public class LoopbackRun {
    public final Application app = RuntimeEnvironment.getApplication();
    public final LoopbackAdServer server;

    public LoopbackRun() throws Exception {
        server = LoopbackAdServer.start().route("/api", new WelreNexApiService())
                .route("/ip", new PublicIpService()).route(HighlanderService.PATH, new HighlanderService());
        // Both connectors get the same API address, so either one reaches WelreNexApiService.
        PrimaryApiConnector.setAddress(server.baseUrl() + "/api/");
        SecondaryApiConnector.setAddress(server.baseUrl() + "/api/");
        NetworkUtils.setPublicIpUrl(server.baseUrl() + "/ip");
        SchemaLoader.setBaseUrl(server.baseUrl() + HighlanderService.PATH + "/schema/");
        // The engine keeps the first environment and a load rate limit: each run starts a fresh one.
        Field instance = AdEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null instance makes the engine build itself again for this run's environment.
        instance.set(null, null);
        forgetRecentLoads();
    }

    /** Lifts the engine's limit of 4 loads in 10 s for the next loads. */
    public static void forgetRecentLoads() throws Exception {
        // Tests that load repeatedly call this before each load, as the list is static and
        // otherwise still holds the loads from earlier rounds.
        Field recentLoads = AdEngine.class.getDeclaredField("recentLoads");
        recentLoads.setAccessible(true);
        ((List<?>) recentLoads.get(null)).clear();
    }

    /**
     * A placement id whose config holds one own-server placement of this ad type (8 HTML, 1
     * video), with these settings after its schema name.
     */
    public String ownServerPlacement(String name, int adType, String settings) throws IOException {
        // The port is appended to the name with no separator. On port 8080, ("w1-0", 8, "") gives
        // "w1-0?sources=1&adTypePriority=8&partnerAdSourceAccountId=DEFAULT_SCHEMA%3Dw1-08080".
        // Settings such as ";DISABLE_BACK=true" follow the port and are encoded too.
        return name + "?sources=1&adTypePriority=" + adType + "&partnerAdSourceAccountId="
                + URLEncoder.encode("DEFAULT_SCHEMA=" + name + server.port() + settings, "UTF-8");
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs up to 2000 passes, each advancing main-looper time by 10 ms and sleeping 5 ms. That
        // gives up to 20 s of looper time and at least 10 s of wall time before the named
        // assertion fails.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The InterstitialActivity that presentIfLoaded asked for, built and resumed. */
    public ActivityController<InterstitialActivity> openedInterstitial() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A null intent fails the assertion through the short-circuit before getComponent is
        // reached.
        assertTrue(intent != null && InterstitialActivity.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
    }

    public boolean pinged(String event) {
        // Scans every request recorded so far, so any earlier tracking call whose e parameter
        // matches counts.
        for (LoopbackAdServer.Request request : server.requests()) {
            if (request.path.endsWith("/track") && event.equals(request.query.get("e"))) {
                return true;
            }
        }
        return false;
    }
}
