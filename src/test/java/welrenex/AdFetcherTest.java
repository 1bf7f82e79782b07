/*
 * Checks which ad AdFetcher.fetch returns when the config holds three placements in two groups.
 * The config is written straight into an in-memory store, so the client never has to sync. fetch
 * runs on the pool while the test thread drains the main looper, so work posted to the main thread
 * can run while fetch blocks.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welrenex.postitial.loader.LoadedAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class AdFetcherTest {

    private final ExecutorService pool = Executors.newCachedThreadPool();

    @After
    public void tearDown() {
        AndroidEnvironment.setActivity(null);
        pool.shutdownNow();
    }

    /**
     * Only source type, slot, settings, group id and group weight vary between placements; the
     * slot is also passed as the fourth constructor argument.
     */
    private static PlacementConfig placement(int sourceType, int slot, String settings, int groupId, int groupWeight) {
        return new PlacementConfig(sourceType, slot, settings, slot, 0, Collections.singletonList(1), 0, 100, 100,
                false, groupId, groupWeight);
    }

    @Test
    public void groupsLoadByGroupIdAndTheHeaviestFinishedAdOfAGroupWins() throws Exception {
        AndroidEnvironment env = new AndroidEnvironment(RuntimeEnvironment.getApplication());
        AndroidEnvironment.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The first group's only placement lacks its SDK key; the next group holds a light
        // Vungle and a heavy Tapjoy placement.
        KeyValueStore<String, Serializable> properties = new InMemoryKeyValueStore<String, Serializable>();
        // These keys make the client count as initialized with ads enabled. The named-types key
        // holds the three placements as JSON.
        properties.set("postitial-initialized", "true");
        properties.set("postitial-ads-enabled", "true");
        properties.set("postitial-assets", "");
        properties.set("ad-client-state-machine-named-types", new EventTypeJsonConverter().toJson(Arrays.asList(
                placement(AndroidEnvironment.SOURCE_TAPJOY, 1, "TAPJOY_PLACEMENT_NAME=p", 1, 5),
                placement(AndroidEnvironment.SOURCE_VUNGLE, 2, "VUNGLE_APP_ID=v;VUNGLE_PLACEMENT_ID=groups", 2, 1),
                placement(AndroidEnvironment.SOURCE_TAPJOY, 3, "TAPJOY_SDK_KEY=k", 2, 2))));
        // The client is never resumed, so its state comes only from the properties set above.
        AdClient session = new AdClient(env, properties, "groups", pool, "", new FileUtil("groups"));
        final AdFetcher fetcher = new AdFetcher(env, () -> { }, session.getState(),
                new ShowPolicy(session.getState(), properties, pool), new AdNetworkCache(env, session, pool),
                new HashMap<String, String>());

        Future<LoadedAd3> result = pool.submit(fetcher::fetch);
        long deadline = System.currentTimeMillis() + 10000;
        while (!result.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        LoadedAd ad = (LoadedAd) result.get();
        // Slot 3 wins: group 1 produced no ad because its key is missing, and in group 2 the
        // Tapjoy placement's weight of 2 beats the Vungle placement's weight of 1.
        assertEquals(3, ad.getPlacementConfig().getSlot());
        assertTrue(ad.getAdInstance() instanceof TapjoyLoadedAd);
    }
}
