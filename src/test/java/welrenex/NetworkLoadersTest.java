/*
 * Checks AndroidEnvironment.createWorker against a local offer server. setUp starts the server,
 * points DraraTixHelper at it, builds the environment on the test application and registers a
 * Robolectric activity as the current one; tearDown undoes each step. load builds a placement in
 * which only the source type and the settings string vary, obtains the worker's request factory
 * and runs loadAd on a pool thread while the test thread pumps the main looper. assertLoads first
 * expects the given ad class from the full settings, then reloads once per required key with that
 * key renamed, and expects EmptyAd.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.draratix.android.sdk.DraraTixHelper;

import loopback.DraratixOfferService;
import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Each network's factory, reached through AndroidEnvironment.createWorker from a placement's
 * source type: its full settings load an ad from the network's stand-in; without a required key,
 * or below its minimum API level, it gives no ad.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLoadersTest {

    /**
     * The cached pool both runs loadAd and is handed to createWorker; shutdownNow in tearDown
     * interrupts anything still running.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private LoopbackAdServer server;
    private AndroidEnvironment env;

    @Before
    public void setUp() throws Exception {
        server = LoopbackAdServer.start().route("/offers", new DraratixOfferService("dist", 500));
        DraraTixHelper.setOfferUrl(server.baseUrl() + "/offers");
        env = new AndroidEnvironment(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is held statically, so tearDown sets it back to null to keep it from
        // carrying into the next test.
        AndroidEnvironment.setActivity(activity);
    }

    @After
    public void tearDown() {
        AndroidEnvironment.setActivity(null);
        pool.shutdownNow();
        server.stop();
    }

    /** Loads a VIDEO ad from a placement of the source type with these settings. */
    private Ad load(int sourceType, String settings) throws Exception {
        // The source type fills the first two arguments and every other argument is fixed, so the
        // settings string is the only thing that differs between loads of one network.
        final PlacementConfig config = new PlacementConfig(sourceType, sourceType, settings, 1, 0,
                Collections.singletonList(1), 0, 100, 100, false, 1, 1);
        // The request stream always returns this same config, so every request the worker makes
        // sees the settings under test.
        final AdLoader loader = env.createWorker(sourceType, new AdRequestSourceProvider() {
            @Override
            public ValueSupplier<PlacementConfig> getRequestStream() {
                return new ValueSupplier<PlacementConfig>() {
                    @Override
                    public PlacementConfig get() {
                        return config;
                    }
                };
            }
        }, pool).getRequestFactory();
        // loadAd runs on the pool so that the test thread stays free to pump the main looper while
        // it waits.
        Future<Ad> ad = pool.submit(() -> loader.loadAd(AdType.VIDEO, new HashMap<String, String>()));
        long deadline = System.currentTimeMillis() + 10000;
        while (!ad.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // If the deadline passed first, get() still blocks until the load finishes, and the looper
        // is no longer pumped.
        return ad.get();
    }

    private void assertLoads(int sourceType, String settings, Class<?> adClass, String... required) throws Exception {
        assertEquals(adClass, load(sourceType, settings).getClass());
        for (String key : required) {
            // Renaming turns, for example, "TAPJOY_SDK_KEY=k;TAPJOY_PLACEMENT_NAME=p" into
            // "NOT_TAPJOY_SDK_KEY=k;TAPJOY_PLACEMENT_NAME=p", so the factory no longer finds that
            // key. The key name is the failure message.
            assertTrue(key, load(sourceType, settings.replace(key + "=", "NOT_" + key + "=")) instanceof EmptyAd);
        }
    }

    @Test
    public void eachNetworkLoadsWithItsKeysAndGivesNoAdWithoutThem() throws Exception {
        // Only the keys listed after the ad class are removed. VUNGLE_PLACEMENT_ID, for instance,
        // is never dropped here, so the test says nothing about whether it is required.
        assertLoads(AndroidEnvironment.SOURCE_VUNGLE, "VUNGLE_APP_ID=app;VUNGLE_PLACEMENT_ID=p", VungleLoadedAd.class,
                "VUNGLE_APP_ID");
        assertLoads(AndroidEnvironment.SOURCE_YUME, "YUME_DOMAIN=d;YUME_CONFIG_ID=c", YuMeAd.class,
                "YUME_DOMAIN", "YUME_CONFIG_ID");
        assertLoads(AndroidEnvironment.SOURCE_TAPJOY, "TAPJOY_SDK_KEY=k;TAPJOY_PLACEMENT_NAME=p", TapjoyLoadedAd.class,
                "TAPJOY_SDK_KEY");
        assertLoads(AndroidEnvironment.SOURCE_INMOBI, "INMOBI_ACCOUNT_ID=a;INMOBI_PLACEMENT_ID=12",
                InMobiLoadedInterstitial.class, "INMOBI_ACCOUNT_ID", "INMOBI_PLACEMENT_ID");
        assertLoads(AndroidEnvironment.SOURCE_HYPERMX, "HYPERMX_DISTRIBUTOR_ID=dist;HYPERMX_PROPERTY_ID=My%20App",
                HyperMxLoadedAd.class, "HYPERMX_DISTRIBUTOR_ID", "HYPERMX_PROPERTY_ID");
        assertLoads(AndroidEnvironment.SOURCE_ADMOB, "ADMOB_AD_UNIT_ID=u", AdMobAd.class, "ADMOB_AD_UNIT_ID");
    }

    @Test
    public void networksGiveNoAdBelowTheirMinimumApiLevel() throws Exception {
        // The extra setting raises the required level to 99, above the API level the test runs at.
        // Settings that would otherwise load must then give EmptyAd.
        String tooNew = ";SKIP_VERSIONS_LESS_THAN=99";
        assertTrue(load(AndroidEnvironment.SOURCE_TAPJOY, "TAPJOY_SDK_KEY=k" + tooNew) instanceof EmptyAd);
        assertTrue(load(AndroidEnvironment.SOURCE_HYPERMX, "HYPERMX_DISTRIBUTOR_ID=dist;HYPERMX_PROPERTY_ID=p" + tooNew) instanceof EmptyAd);
        assertTrue(load(AndroidEnvironment.SOURCE_ADMOB, "ADMOB_AD_UNIT_ID=u" + tooNew) instanceof EmptyAd);
        // AppNext and Avocarrot call no SDK: even with their keys they give no ad.
        assertTrue(load(AndroidEnvironment.SOURCE_APPNEXT, "APPNEXT_APP_ID=a") instanceof EmptyAd);
        assertTrue(load(AndroidEnvironment.SOURCE_AVOCARROT, "AVOCARROT_APP_ID=a") instanceof EmptyAd);
    }
}
