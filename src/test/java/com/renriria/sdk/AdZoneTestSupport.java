/*
 * Shared setup for the AdZone tests, in three parts. startAdServer must run first in each test: it
 * clears the SDK's statics and installs one TLS context for both the server and every
 * HttpsURLConnection. It then routes the SDK's own ad path to AdZoneService and hands the server's
 * host:port to AdZone.loadHostConfig through wrapped resources. waitFor pumps the main looper, and
 * loadCreative and send call the WebView's client as the engine would. setNetwork sets
 * Robolectric's active network. Events flattens every listener callback into one string list, so
 * both request and banner tests compare ordered event lists.
 */
package com.renriria.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import loopback.AdZoneService;
import loopback.LoopbackAdServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test support: the AdZone ad service on an HTTPS loopback server with the SDK's host setting
 * pointed at it, the WebView engine's part in a page load, and a listener that records events.
 */
public final class AdZoneTestSupport {
    /**
     * The only zone AdZoneService is given an ad for; AdZoneTest expects another zone to end in
     * OnFailed 30401.
     */
    public static final String ZONE = "zone-1";

    private AdZoneTestSupport() { }

    /**
     * Starts the ad service (with an ad for ZONE) and points the SDK at it, the SDK's state being
     * that of a new process. The server's certificate (test resource loopback.p12) is trusted for
     * the run.
     */
    public static LoopbackAdServer startAdServer() throws Exception {
        // Reflection writes these private statics directly, so the first Start or load in a test
        // sees no host and no advertising id.
        setStatic(AdZone.class, "host", null);
        setStatic(AdZone.class, "idfaReady", false);
        setStatic(IDFA.class, "initialized", false);
        // Reset because one test turns play services off.
        AdvertisingIdClient.playServicesAvailable = true;

        // The one keystore gives the server its key and the client its trust anchor, so the
        // server's certificate verifies without any other CA.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = AdZoneTestSupport.class.getResourceAsStream("/loopback.p12")) {
            keyStore.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "loopback".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This sets the default for every HttpsURLConnection created later in the JVM, the SDK's
        // included.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        Context app = RuntimeEnvironment.getApplication();
        // The route path is read from R.string.adZonePath, so the server listens on the path the
        // SDK requests.
        LoopbackAdServer server = LoopbackAdServer.startHttps(tls)
                .route(app.getString(R.string.adZonePath), new AdZoneService(ZONE));
        // The host setting as an app that overrides adZoneHost in its own resources gives it.
        final String host = server.host() + ":" + server.port();
        Resources base = app.getResources();
        // Only getString(int) is overridden: adZoneHost answers host:port, and every other id,
        // along with all other lookups, goes to the app's resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.adZoneHost ? host : super.getString(id);
            }
        };
        // The wrapper changes only getResources; everything else comes from the application
        // context.
        AdZone.loadHostConfig(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        return server;
    }

    /**
     * getDeclaredField looks only at the named class, not its superclasses, and a renamed field
     * fails with NoSuchFieldException. For a boolean field, Field.set unboxes the Boolean that is
     * passed.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each pass runs queued main-looper work, then sleeps 5
        // ms so background threads such as the SDK's network calls can progress. The assertion
        // fails the test once ten seconds pass.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Plays the WebView engine loading the creative it was given: the creative's mraid.js is
     * fetched from the base URL, then the page finishes.
     */
    public static void loadCreative(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The assertion message is the page itself, so a failure shows which creative lacked the
        // mraid.js tag.
        assertTrue(page.data, page.data.contains("<script src=\"mraid.js\">"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client must answer the mraid.js request with a response, as it would for the engine.
        // The fetch comes before onPageFinished, as in a real load.
        assertNotNull(client.shouldInterceptRequest(webView, page.baseUrl + "/mraid.js"));
        client.onPageFinished(webView, page.baseUrl);
    }

    /** Sends a creative's message (a navigation) through the WebView's client. */
    public static boolean send(WebView webView, String url) {
        // True means the SDK's client took the URL as a message and kept the WebView from
        // navigating.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Connects the device to a network or leaves it without one. */
    public static void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; otherwise a connected Wi-Fi network is
        // reported.
        shadowOf(connectivity).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static WebView webViewOf(AdZoneView view) {
        return view.getAdWebView();
    }

    /** Plays the request's context being collected. */
    public static void loseContext(AdRequest request) {
        request.mContext.clear();
    }

    /** Records the SDK's callbacks as "OnLoaded", "OnFailed 30401", "onSuccess" and so on. */
    static final class Events implements RewardedAdRequestListener, AdZoneViewListener, InitializationListener {
        final List<String> list = new ArrayList<>();

        boolean has(String event) {
            return list.contains(event);
        }

        @Override public void OnLoaded(AdRequest adRequest) { list.add("OnLoaded"); }
        @Override public void OnClicked(AdRequest adRequest) { list.add("OnClicked"); }
        @Override public void OnExpanded(AdRequest adRequest) { list.add("OnExpanded"); }
        @Override public void OnCollapsed(AdRequest adRequest) { list.add("OnCollapsed"); }
        @Override public void OnFailed(AdRequest adRequest, AdZoneError error) { list.add("OnFailed " + error); }
        @Override public void shouldRewardUser() { list.add("shouldRewardUser"); }
        @Override public void OnLoaded(AdZoneView view) { list.add("OnLoaded"); }
        @Override public void OnClicked(AdZoneView view) { list.add("OnClicked"); }
        @Override public void OnExpanded(AdZoneView view) { list.add("OnExpanded"); }
        @Override public void OnCollapsed(AdZoneView view) { list.add("OnCollapsed"); }
        @Override public void OnFailed(AdZoneView view, AdZoneError error) { list.add("OnFailed " + error); }
        @Override public void onSuccess() { list.add("onSuccess"); }
        @Override public void onFailure(AdZoneError error) { list.add("onFailure " + error); }
    }
}
