/*
 * Drives every SDK entry point in a fixed sequence against loopback ad services that it starts
 * itself, acting as both caller and listener for all of them. onCreate registers each call in an
 * insertion-ordered map and walks the map with one iterator. next() makes each call from the main
 * looper, and the callback that ends a call (success, failure, close or dismissal) calls next()
 * again, so at most one call is in flight. Load callbacks show their ad, and the ad's close
 * callback advances. When the iterator runs out, both servers stop and done is set, which the
 * launcher polls.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.CustomEventRewardedVideo;
import com.mopub.mobileads.Mediation;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.AdZoneView;
import com.renriria.sdk.AdZoneViewListener;
import com.renriria.sdk.InitializationListener;
import com.renriria.sdk.R;
import com.renriria.sdk.RewardedAdRequestListener;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAd;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import loopback.AdZoneService;
import loopback.AppTrackerService;
import loopback.HighlanderService;
import loopback.LoopbackAdServer;
import loopback.PublicIpService;
import loopback.WelreNexApiService;

import welrenex.NetworkUtils;
import welrenex.PrimaryApiConnector;
import welrenex.SchemaLoader;
import welrenex.SecondaryApiConnector;

/**
 * The example host app: it calls each part of the SDK as an app does, the next call once the last
 * one's callbacks are in, and prints each callback as "call: callback". ExampleLauncher runs it.
 */
public class ExampleActivity extends Activity implements InitializationListener, RewardedAdRequestListener,
        AdZoneViewListener, AppModuleListener, ATNativeListener, AdEventsListener,
        CustomEventInterstitial.CustomEventInterstitialListener, MoPubRewardedVideoManager.Listener {

    /**
     * One step of the sequence; if it throws, next() prints the exception and moves on.
     */
    private interface Call {
        void make() throws Exception;
    }

    /** The zone that the AdZone ad service has an ad for. */
    private static final String ZONE = "zone-1";
    /**
     * Used both by AppTracker.startSession and as the api_key server extra of the MoPub AppTracker
     * interstitial.
     */
    private static final String APP_KEY = "example-key";

    /**
     * A LinkedHashMap keeps insertion order, so calls run in the order onCreate puts them; putting
     * a duplicate key would replace the earlier call in its original position.
     */
    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    /**
     * Taken once after every call is registered; putting into calls afterwards would make the
     * iterator's next step throw ConcurrentModificationException.
     */
    private Iterator<Map.Entry<String, Call>> pending;
    /**
     * The name of the call in flight; print prefixes every callback with it, so a late callback of
     * an earlier call is labelled with the current call's name.
     */
    private String call;
    private LoopbackAdServer adZoneServer;
    private LoopbackAdServer adServer;
    private AdZoneView banner;
    private WelreNexInterstitialAd interstitial;
    private CustomEventInterstitial mopubInterstitial;
    private CustomEventRewardedVideo mopubRewardedVideo;
    /**
     * Set on the main looper once the last call has ended; ExampleLauncher polls it to know when
     * to stop.
     */
    boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The banner is created and put in the layout before any call, so the AdZoneView.loadAd
        // step finds a view already on screen.
        banner = new AdZoneView(this);
        FrameLayout content = new FrameLayout(this);
        content.addView(banner);
        setContentView(content);
        try {
            // The servers must be up and the SDK addresses set before the first call runs; any
            // failure here aborts creation of the activity.
            startAdServices();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The activity is passed as the InitializationListener, so its onSuccess or onFailure ends
        // this step.
        calls.put("AdZone.Start", () -> AdZone.Start(getApplication(), this, null));
        calls.put("AdZone.Interstitial", () -> AdZone.Interstitial(this, ZONE, this));
        calls.put("AdZone.Rewarded", () -> AdZone.Rewarded(this, ZONE, this));
        calls.put("AdZoneView.loadAd", () -> banner.loadAd(ZONE, this));
        // The session is started and the listener registered before the cache request, so
        // onModuleCached reaches this activity; the later loadModule step then finds and shows the
        // cached ad.
        calls.put("AppTracker.loadModuleToCache", () -> {
            AppTracker.startSession(this, APP_KEY);
            AppTracker.setModuleListener(this);
            AppTracker.loadModuleToCache(this, "inapp");
        });
        calls.put("AppTracker.loadModule", () -> AppTracker.loadModule(this, "inapp"));
        calls.put("ATNativeAd.loadAds", () -> ATNativeAd.loadAds(this, this, new ATNativeAdOptions()));
        // This step only constructs the ad; adLoaded presents it, and the sequence waits for
        // adDismissed or adFailedToLoad. placement("html", 8) asks for an HTML ad.
        calls.put("WelreNexInterstitialAd", () -> interstitial = new WelreNexInterstitialAd(this, placement("html", 8), this));
        // Both MoPub interstitial steps store into mopubInterstitial, so onInterstitialLoaded
        // shows whichever one was loaded last.
        calls.put("MoPub AdZoneCustomInterstitial", () -> mopubInterstitial = Mediation.loadInterstitial(
                "com.mopub.mobileads.AdZoneCustomInterstitial", this, this, Map.of("adZoneID", ZONE)));
        calls.put("MoPub AppTrackerInterstitial", () -> mopubInterstitial = Mediation.loadInterstitial(
                "com.mopub.mobileads.AppTrackerInterstitial", this, this, Map.of("api_key", APP_KEY)));
        // Mediation.loadRewardedVideo takes no listener, so the rewarded-video callbacks can reach
        // this activity only through the manager's listener, which is set first.
        calls.put("MoPub WelreNexIMDRewardedVideo", () -> {
            MoPubRewardedVideoManager.setListener(this);
            mopubRewardedVideo = Mediation.loadRewardedVideo("com.mopub.mobileads.WelreNexIMDRewardedVideo", this,
                    Map.of("PLACEMENT_ID", placement("video", 1)));
        });
        // The iterator is taken only after every call is put; next() posts the first call rather
        // than running it inside onCreate.
        pending = calls.entrySet().iterator();
        next();
    }

    /** The ad services of stubs/loopback; AdZone's over HTTPS with loopback.p12, which the run trusts. */
    private void startAdServices() throws Exception {
        // One PKCS12 store loaded from the classpath serves as both the server's key material and
        // the client's trust store, so HTTPS to the loopback server verifies against the server's
        // own certificate.
        char[] password = "loopback".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/loopback.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Setting the process-wide default socket factory makes every HttpsURLConnection opened
        // afterwards, the SDKs' included, use this TLS context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The AdZone service is mounted at the path held in the SDK's adZonePath string, and its
        // host:port goes to ExampleApp, whose resources then answer adZoneHost with it.
        adZoneServer = LoopbackAdServer.startHttps(tls).route(getString(R.string.adZonePath), new AdZoneService(ZONE));
        ((ExampleApp) getApplication()).adZoneHost = adZoneServer.host() + ":" + adZoneServer.port();

        // A second, plain-HTTP server carries the other services; each SDK's base address is then
        // pointed at one of its routes.
        adServer = LoopbackAdServer.start().route("/apptracker", new AppTrackerService()).route("/api", new WelreNexApiService())
                .route("/ip", new PublicIpService()).route(HighlanderService.PATH, new HighlanderService());
        String url = adServer.baseUrl();
        AppTracker.setServerUrl(url + "/apptracker");
        PrimaryApiConnector.setAddress(url + "/api/");
        SecondaryApiConnector.setAddress(url + "/api/");
        NetworkUtils.setPublicIpUrl(url + "/ip");
        SchemaLoader.setBaseUrl(url + HighlanderService.PATH + "/schema/");
    }

    /** A WelreNex placement: the API service's config for it holds one own-server ad of this type (8 HTML, 1 video). */
    private static String placement(String name, int adType) {
        // For example, placement("video", 1) gives
        // "video?sources=1&adTypePriority=1&partnerAdSourceAccountId=DEFAULT_SCHEMA%3Dexample",
        // where %3D is the URL-encoded '='.
        return name + "?sources=1&adTypePriority=" + adType + "&partnerAdSourceAccountId=DEFAULT_SCHEMA%3Dexample";
    }

    /** Makes the next call once the callback that ended the last one has returned. */
    private void next() {
        // Posting to the main looper defers the call until the current callback has returned, so
        // one SDK's callback never re-enters another SDK's call on the same stack.
        new Handler(getMainLooper()).post(() -> {
            // The servers are stopped only here, after the last call's ending callback, so no step
            // can still need them.
            if (!pending.hasNext()) {
                adZoneServer.stop();
                adServer.stop();
                done = true;
                return;
            }
            Map.Entry<String, Call> next = pending.next();
            call = next.getKey();
            // A call that throws produces no callback, so the exception is printed under the
            // call's name and the sequence advances at once.
            try {
                next.getValue().make();
            } catch (Exception e) {
                print(e.toString());
                next();
            }
        });
    }

    private void print(String callback) {
        // For example, this prints "AdZone.Interstitial: OnLoaded".
        System.out.println(call + ": " + callback);
    }

    // AdZone: Start; interstitial and rewarded ads, each shown once loaded; the banner

    @Override public void onSuccess() { print("onSuccess"); next(); }
    /**
     * onSuccess and onFailure end the Start call; every ending callback calls next() once, and the
     * other callbacks only print.
     */
    @Override public void onFailure(AdZoneError error) { print("onFailure " + error); next(); }

    @Override
    public void OnLoaded(AdRequest adRequest) {
        print("OnLoaded");
        // Interstitial and rewarded requests are shown as soon as they load; the step ends on
        // OnCollapsed, when the ad closes, or on OnFailed.
        adRequest.Show();
    }

    @Override public void OnClicked(AdRequest adRequest) { print("OnClicked"); }
    @Override public void OnExpanded(AdRequest adRequest) { print("OnExpanded"); }
    @Override public void OnCollapsed(AdRequest adRequest) { print("OnCollapsed"); next(); }
    @Override public void OnFailed(AdRequest adRequest, AdZoneError error) { print("OnFailed " + error); next(); }
    /**
     * The reward notice only prints; the rewarded step still ends at OnCollapsed.
     */
    @Override public void shouldRewardUser() { print("shouldRewardUser"); }
    /**
     * The banner step ends on load rather than on collapse, because the banner stays on screen and
     * no close is awaited.
     */
    @Override public void OnLoaded(AdZoneView view) { print("OnLoaded"); view.showAd(); next(); }
    @Override public void OnClicked(AdZoneView view) { print("OnClicked"); }
    @Override public void OnExpanded(AdZoneView view) { print("OnExpanded"); }
    @Override public void OnCollapsed(AdZoneView view) { print("OnCollapsed"); }
    @Override public void OnFailed(AdZoneView view, AdZoneError error) { print("OnFailed " + error); next(); }

    // AppTracker: module ads, native ads

    @Override public void onModuleCached(String location) { print("onModuleCached " + location); next(); }
    /**
     * Showing and clicking a module ad only print; the loadModule step ends at onModuleClosed or
     * onModuleFailed.
     */
    @Override public void onModuleLoaded(String location) { print("onModuleLoaded " + location); }
    @Override public void onModuleClicked(String location) { print("onModuleClicked " + location); }
    @Override public void onModuleClosed(String location, boolean completed) { print("onModuleClosed " + location + " " + completed); next(); }
    @Override public void onModuleFailed(String location, String error, boolean cached) {
        print("onModuleFailed " + location + " " + error + " " + cached);
        next();
    }
    /**
     * Native ads are never shown, so loading them ends the step; the number printed is how many
     * ads arrived.
     */
    @Override public void onAdsLoaded(ATNativeAdCollection ads) { print("onAdsLoaded " + ads.getAds().size()); next(); }
    @Override public void onAdsFailed(String errorMessage) { print("onAdsFailed " + errorMessage); next(); }
    @Override public void onAdClicked(ATNativeAd ad) { print("onAdClicked"); }

    // WelreNex: an interstitial, presented once loaded

    @Override public void adLoaded() { print("adLoaded"); interstitial.presentIfLoaded(); }
    /**
     * adLoaded presents the interstitial; its dismissal or a load failure ends the step.
     */
    @Override public void adFailedToLoad() { print("adFailedToLoad"); next(); }
    @Override public void adImpression() { print("adImpression"); }
    @Override public void adDismissed() { print("adDismissed"); next(); }
    @Override public void videoStarted() { print("videoStarted"); }
    @Override public void videoCompleted(boolean skipped) { print("videoCompleted " + skipped); }

    // MoPub's part: custom events, each shown once loaded

    @Override public void onInterstitialLoaded() { print("onInterstitialLoaded"); Mediation.show(mopubInterstitial); }
    /**
     * onInterstitialLoaded shows the custom event just loaded; the step ends on failure or
     * dismissal, never on shown.
     */
    @Override public void onInterstitialFailed(MoPubErrorCode error) { print("onInterstitialFailed " + error); next(); }
    @Override public void onInterstitialShown() { print("onInterstitialShown"); }
    @Override public void onInterstitialClicked() { print("onInterstitialClicked"); }
    @Override public void onInterstitialDismissed() { print("onInterstitialDismissed"); next(); }

    /**
     * The loaded video is shown at once; the step ends when the video closes or fails to load or
     * play.
     */
    @Override public void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> c, String id) {
        print("onRewardedVideoLoadSuccess");
        Mediation.show(mopubRewardedVideo);
    }
    @Override public void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode e) {
        print("onRewardedVideoLoadFailure " + e);
        next();
    }
    @Override public void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> c, String id) {
        print("onRewardedVideoStarted");
    }
    @Override public void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> c, String id, MoPubReward r) {
        // Completion only prints the reward's label and amount; the close that follows is what
        // advances the sequence.
        print("onRewardedVideoCompleted " + r.getLabel() + " " + r.getAmount());
    }
    @Override public void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> c, String id) {
        print("onRewardedVideoClosed");
        next();
    }
    @Override public void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode e) {
        print("onRewardedVideoPlaybackError " + e);
        next();
    }
}
