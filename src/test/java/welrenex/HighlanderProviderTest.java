/*
 * Exercises the own-server ad path. HighlanderProvider picks a schema from the placement settings,
 * fetches it from the loopback HighlanderService, and returns a HighlanderAd or an EmptyAd. The
 * HTML, image and video tests then follow the ad through view creation, impression ping, clicks
 * and dismissal. setUp points SchemaLoader at this run's server. await interleaves 10 ms of
 * virtual looper time with 10 ms of real sleep, because loading runs on the executor while views
 * are built on the main looper.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import loopback.HighlanderService;
import loopback.LoopbackAdServer;

@RunWith(RobolectricTestRunner.class)
public class HighlanderProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private LoopbackAdServer server;
    private AndroidEnvironment env;

    @Before
    public void setUp() throws Exception {
        server = LoopbackAdServer.start().route(HighlanderService.PATH, new HighlanderService());
        // The schema base URL is static, so it is reset for each test to the new server.
        SchemaLoader.setBaseUrl(server.baseUrl() + HighlanderService.PATH + "/schema/");
        env = new AndroidEnvironment(app);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        server.stop();
    }

    /** A placement whose name carries the given settings; schema names get the server's port, as schemas are cached per process. */
    private AdRequestSourceProvider placement(String settings) {
        // Example: with port 5000, "DEFAULT_SCHEMA=main{port}" becomes "DEFAULT_SCHEMA=main5000",
        // so a schema cached by an earlier run under the same name cannot be reused.
        final String name = settings.replace("{port}", String.valueOf(server.port()));
        return new AdRequestSourceProvider() {
            @Override
            public ValueSupplier<PlacementConfig> getRequestStream() {
                return new ValueSupplier<PlacementConfig>() {
                    @Override
                    public PlacementConfig get() {
                        // The settings string becomes the config's settings; every other argument
                        // stays fixed.
                        return new PlacementConfig(1, 1, name, 1, 60, Collections.singletonList(1), 1, 100, 100, true, 320, 480);
                    }
                };
            }
        };
    }

    /**
     * The package name shows up in the ad markup, the pings and the store link. The user name
     * contains '&' and spaces to check that the value is encoded when it goes into the request
     * URL.
     */
    private static Map<String, String> extras() {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("PACKAGE_NAME", "com.example.host");
        extras.put("SCREEN_WIDTH", "40");
        extras.put("SCREEN_HEIGHT", "30");
        extras.put("USER_DATA_NAME", "Ann & Bo Li");
        return extras;
    }

    /**
     * Goes through createWorker with the own-server source. The other load overload builds
     * HighlanderProvider directly.
     */
    private HighlanderAd load(AdType type) {
        AdLoader loader = env.createWorker(AndroidEnvironment.SOURCE_OWN_SERVER, placement("DEFAULT_SCHEMA=main{port}"), executor)
                .getRequestFactory();
        Ad ad = loader.loadAd(type, extras());
        assertTrue(ad instanceof HighlanderAd);
        return (HighlanderAd) ad;
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds, about ten seconds of real time. After that the condition is asserted
        // with the given message.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * A ping counts only if a track request has e equal to the event and app equal to the package
     * name from the extras.
     */
    private boolean pinged(String event) {
        for (LoopbackAdServer.Request request : server.requests()) {
            if (request.path.endsWith("/track") && event.equals(request.query.get("e"))
                    && "com.example.host".equals(request.query.get("app"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search that returns the first matching view in child order, or null when none
     * matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Records every value the named property takes from now on. The returned list fills in as the
     * listener fires, so attach it before the actions being watched.
     */
    private static List<String> watch(HighlanderAd ad, final String property) {
        final List<String> values = new ArrayList<String>();
        ad.getPropertyStates().addListener(new PropertyListener() {
            @Override
            public void onPropertyChanged(String name, String value, String old) {
                if (name.equals(property)) {
                    values.add(value);
                }
            }
        });
        return values;
    }

    @Test
    public void htmlAdRendersInAWebViewAndPingsItsImpressionWhenShown() throws Exception {
        final HighlanderAd ad = load(AdType.RICH_MEDIA_INTERSTITIAL);
        // The view is handed over asynchronously, so wait for it before searching the tree.
        await("view handed over", () -> ad.adView().getView() != null);

        WebView webView = find((View) ad.adView().getView(), WebView.class);
        assertTrue(webView instanceof ActivityWebView);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Ad for com.example.host"));
        // A value in the request URL reaches the server whole.
        assertTrue(server.requests().stream()
                .anyMatch(r -> r.path.endsWith("/html") && "Ann & Bo Li".equals(r.query.get("user"))));
        // No impression is sent until the host reports the ad ready.
        assertFalse(pinged("imp"));

        ad.getLoadedParams().getCallback().onAdReady(PlacementType.INTERSTITIAL);
        await("impression", () -> pinged("imp"));

        // Each hit of the close URL closes the ad, but the dismissal is reported once.
        List<String> dismissed = watch(ad, "ON_DISMISSED");
        // Clearing first means only dismissals caused by the two close loads below are counted.
        dismissed.clear();
        String close = server.baseUrl() + HighlanderService.PATH + "/close";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, close);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, close);
        assertEquals(Collections.singletonList("true"), dismissed);
    }

    @Test
    public void imageAdShowsTheImageAndOpensTheStoreOnClick() throws Exception {
        final HighlanderAd ad = load(AdType.STATIC_INTERSTITIAL);
        await("view handed over", () -> ad.adView().getView() != null);
        final ImageView image = find((View) ad.adView().getView(), ImageView.class);
        await("image shown", () -> image.getDrawable() != null);
        // The drawable is 40 wide, the same as the SCREEN_WIDTH extra.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());

        ad.getLoadedParams().getCallback().onAdReady(PlacementType.INTERSTITIAL);
        await("impression", () -> pinged("imp"));

        image.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // A click opens the store page for the package name from the extras, and then the click
        // ping follows.
        assertEquals("market://details?id=com.example.host", store.getDataString());
        await("click ping", () -> pinged("click"));
    }

    @Test
    public void anImageThatCannotBeFetchedIsReportedAsAnError() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("RENDER_ENGINE", "3");
        params.put("URL_PROPERTY", server.baseUrl() + HighlanderService.PATH + "/missing.png");
        final List<Object> errors = new ArrayList<Object>();
        // Drives RenderSession directly with an image URL the server does not serve. The proxy
        // listener keeps the first argument of each onError call and ignores every other call.
        new RenderSession(env, params).show((RenderListener) Proxy.newProxyInstance(RenderListener.class.getClassLoader(),
                new Class<?>[]{RenderListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onError")) {
                        errors.add(args[0]);
                    }
                    return null;
                }));
        await("error reported", () -> !errors.isEmpty());
    }

    @Test
    public void videoAdPlaysTheCachedFileAndReportsStartAndEnd() throws Exception {
        final HighlanderAd ad = load(AdType.VIDEO);
        // Listeners are attached before the view exists so a start event cannot be missed.
        List<String> started = watch(ad, "VIDEO_STARTED");
        List<String> done = watch(ad, "VIDEO_DONE");
        await("view handed over", () -> ad.adView().getView() != null);
        final RelativeLayout layout = (RelativeLayout) ad.adView().getView();
        await("player built", () -> layout.findViewById(ViewIds.VIDEO_VIEW) != null);
        VideoControls video = layout.findViewById(ViewIds.VIDEO_VIEW);
        // The player plays a file from the app's video cache path rather than streaming from the
        // server.
        assertTrue(shadowOf(video).getVideoURIString().contains("/imd/ads/videos/" + app.getPackageName() + "-video-cache-file-"));
        // Playback waits for onAdReady, so nothing has started yet.
        assertTrue(started.isEmpty());

        ad.getLoadedParams().getCallback().onAdReady(PlacementType.INTERSTITIAL);
        await("impression", () -> pinged("imp"));
        await("playing", () -> video.isPlaying());
        assertEquals(Collections.singletonList("true"), started);
        assertEquals(View.VISIBLE, video.getVisibility());

        ShadowVideoView player = shadowOf(video);
        // Setting a duration and seeking to its end makes the player finish, which should report
        // VIDEO_DONE.
        player.setDuration(1000);
        video.seekTo(1000);
        await("end reported", () -> !done.isEmpty());

        // A tap opens the click-through behind a loading screen.
        video.performClick();
        // The tap puts a view with id ROOT_VIEW on top of the layout while the landing page opens.
        assertEquals(ViewIds.ROOT_VIEW, layout.getChildAt(layout.getChildCount() - 1).getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(server.baseUrl() + HighlanderService.PATH + "/landing?app=com.example.host",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("true", ad.getPropertyStates().getValue("ALLOW_EXPAND_ON_INTERACTION"));
    }

    /**
     * Builds HighlanderProvider directly with fixed arguments, so each call can vary only the
     * settings.
     */
    private Ad load(String settings, AdType type) {
        return new HighlanderProvider(env, placement(settings), "4", 1, executor).loadAd(type, extras());
    }

    private List<String> schemasAsked() {
        List<String> names = new ArrayList<String>();
        for (LoopbackAdServer.Request request : server.requests()) {
            if (request.path.contains("/schema/")) {
                // Keeps only the last path segment without the port, so ".../schema/range5000"
                // becomes "range".
                names.add(request.path.substring(request.path.lastIndexOf('/') + 1).replace(String.valueOf(server.port()), ""));
            }
        }
        return names;
    }

    @Test
    public void schemaIsChosenByBuildVersionThenDefault() {
        AdType type = AdType.RICH_MEDIA_INTERSTITIAL;
        // The provider is built with "4", which lies in CV_RANGE_3_5 but not in CV_RANGE_5_9, and
        // matches SCHEMA_4. So the range beats the default, an explicit SCHEMA_4 beats the range,
        // and the unmatched 5_9 range falls back to the default.
        assertTrue(load("CV_RANGE_3_5=range{port};DEFAULT_SCHEMA=default{port}", type) instanceof HighlanderAd);
        load("CV_RANGE_3_5=range2{port};SCHEMA_4=explicit{port};DEFAULT_SCHEMA=default{port}", type);
        load("CV_RANGE_5_9=late{port};DEFAULT_SCHEMA=default{port}", type);
        // A compound default asks only for the middle schema name, "compound".
        load("DEFAULT_SCHEMA=parent!!!compound{port}!!!7", type);
        // With no matching range and no default, nothing is fetched and EmptyAd comes back.
        assertTrue(load("CV_RANGE_5_9=late{port}", type) instanceof EmptyAd);
        assertEquals(Arrays.asList("range", "explicit", "default", "compound"), schemasAsked());

        // "B" without '=' is dropped, "C=2=3" keeps "2", the repeated A=1 appears once, and "D="
        // maps to an empty value. The TreeMap sorts the keys so the string is stable.
        assertEquals("{A=1, C=2, D=}", new TreeMap<String, String>(HighlanderProvider.parseParams("A=1;B;C=2=3;A=1;D=")).toString());
    }

    @Test
    public void phonesTakeOnlyPhoneFormats() {
        // On the default phone screen, a leaderboard and a TABLET_ONLY placement are both declined
        // before any schema is fetched.
        assertTrue(load("DEFAULT_SCHEMA=phone{port}", AdType.STATIC_LEADERBOARD) instanceof EmptyAd);
        assertTrue(load("DEFAULT_SCHEMA=phone{port};TABLET_ONLY=1", AdType.RICH_MEDIA_INTERSTITIAL) instanceof EmptyAd);
        assertTrue(schemasAsked().isEmpty());
        // Without a spec for the leaderboard the schema is still fetched, then declined.
        assertTrue(load("DEFAULT_SCHEMA=phone{port};IGNORE_TABLET_CONDITION=1", AdType.STATIC_LEADERBOARD) instanceof EmptyAd);
        assertEquals(Collections.singletonList("phone"), schemasAsked());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletsTakeOnlyTabletFormats() {
        // On a large screen an interstitial is declined unless IGNORE_TABLET_CONDITION is set, and
        // PHONE_ONLY declines it even then, all without a fetch.
        assertTrue(load("DEFAULT_SCHEMA=tablet{port}", AdType.RICH_MEDIA_INTERSTITIAL) instanceof EmptyAd);
        assertTrue(load("DEFAULT_SCHEMA=tablet{port};IGNORE_TABLET_CONDITION=1;PHONE_ONLY=1", AdType.RICH_MEDIA_INTERSTITIAL)
                instanceof EmptyAd);
        assertTrue(schemasAsked().isEmpty());
        assertTrue(load("DEFAULT_SCHEMA=tablet{port};IGNORE_TABLET_CONDITION=1", AdType.RICH_MEDIA_INTERSTITIAL) instanceof HighlanderAd);
    }
}
