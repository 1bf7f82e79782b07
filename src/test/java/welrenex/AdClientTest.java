/*
 * Tests AdClient against the loopback API service. setUp starts the server, points both API
 * connectors at it and gives each test a fresh temporary data directory, which the proxied
 * AppEnvironment reports. Tests resume a client and poll with await until the config sync reaches
 * ClientState or uploaded events reach the server. They then read back the persisted state through
 * a second store opened on the same files. server and dataDir are static so the proxy lambda and
 * helpers can reach them.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import loopback.LoopbackAdServer;
import loopback.WelreNexApiService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AdClient syncs its config and uploads its events through the runners, against the API
 * stand-in on the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdClientTest {

    /**
     * Static so environment() and events() reach them without an instance. Both are reassigned for
     * every test in setUp.
     */
    static LoopbackAdServer server;
    static File dataDir;
    final ExecutorService executor = Executors.newCachedThreadPool();

    /** The few AppEnvironment members the client calls: data dir, app version, scheduling, network listener. */
    static AppEnvironment environment() {
        // A dynamic proxy that answers only four methods by name and returns null for every other
        // call.
        return (AppEnvironment) Proxy.newProxyInstance(AppEnvironment.class.getClassLoader(),
                new Class<?>[]{AppEnvironment.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDataDir":
                            return dataDir;
                        case "getAppVersion":
                            return "host-1";
                        // Runs the task at once on the calling thread, so work the client
                        // schedules happens synchronously inside the calling method.
                        case "runOn":
                            ((Runnable) args[0]).run();
                            return null;
                        case "isNetworkConnected":
                            return false;
                        default:
                            return null;
                    }
                });
    }

    /**
     * The connector addresses are static and outlive a test. setUp resets them every time so they
     * carry the current server's port.
     */
    static void pointApiAt(String primaryPath, String secondaryPath) {
        PrimaryApiConnector.setAddress(server.baseUrl() + primaryPath);
        SecondaryApiConnector.setAddress(server.baseUrl() + secondaryPath);
    }

    /**
     * Unlike AdEngineTest's await, this one fails the test once 10 seconds pass. It checks the
     * condition every 20 ms, and any exception from the condition propagates.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Flattens the "events" array of every LOG_EVENT request in request order, so one batch of
     * three or three batches of one both count as three events.
     */
    static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (LoopbackAdServer.Request request : server.requests()) {
            if (request.path.equals("/welrenex-api/LOG_EVENT")) {
                JSONArray batch = new JSONObject(request.bodyText()).getJSONArray("events");
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i));
                }
            }
        }
        return events;
    }

    @Before
    public void setUp() throws Exception {
        server = LoopbackAdServer.start().route("/welrenex-api/", new WelreNexApiService());
        pointApiAt("/welrenex-api/", "/welrenex-api/");
        // A new temporary directory per test means every store starts empty.
        dataDir = Files.createTempDirectory("adclient").toFile();
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        server.stop();
    }

    /**
     * Opens the store on dataDir/props. Calling this twice opens the same files, which is how the
     * restore check reads what the first client wrote.
     */
    KeyValueStore<String, Serializable> properties() {
        return StoreFactory.create(new File(dataDir, "props"), new ConverterAdapter(new DefaultConverter()),
                new ByteArrayConverter());
    }

    @Test
    public void configReachesClientStateAndIsPersisted() throws Exception {
        final KeyValueStore<String, Serializable> props = properties();
        AdClient client = new AdClient(environment(), props, "app?sources=3,5", executor, "key", new FileUtil("app"));
        client.resume();
        // The device id is assigned by the server, and a "device-" prefix shows the sync has
        // completed.
        await(() -> client.getState().getDeviceId().startsWith("device-"));
        assertTrue(client.getState().isInitialized());
        assertEquals(Arrays.asList(3, 5), orders(client.getState().getSortedTypes()));
        // The API key passed to the constructor is sent as the Api-Key header of the first
        // request.
        assertEquals("key", server.requests().get(0).header("Api-Key"));

        // Waits until the persisted keys exist before building the second client; otherwise it
        // could read a partly written store.
        await(() -> "true".equals(props.get("postitial-initialized")) && props.contains("postitial-rich-media-enable"));
        // This client is never resumed, so its state can only come from what the first client
        // saved to disk.
        AdClient.ClientState restored = new AdClient(environment(), properties(), "app?sources=3,5", executor, "key",
                new FileUtil("app")).getState();
        assertTrue(restored.isInitialized());
        assertEquals(Arrays.asList(3, 5), orders(restored.getSortedTypes()));
        assertEquals(client.getState().getConfigVersion(), restored.getConfigVersion());
    }

    @Test
    public void eventBatchReachesServerAndLeavesDiskQueue() throws Exception {
        FileUtil dirs = new FileUtil("app");
        AdClient client = new AdClient(environment(), properties(), "app?sources=7", executor, "", dirs);
        client.resume();
        await(() -> client.getState().isInitialized());
        PlacementConfig placement = client.getState().getSortedTypes().get(0);

        client.logSuitable(placement.getIds(), PlacementType.INTERSTITIAL);
        client.logAdRequested(PlacementType.INTERSTITIAL);
        client.logImpression(placement, 3, PlacementType.INTERSTITIAL, AppInfo.getAppVersion(), AppInfo.getSdkVersion());
        // Three log calls are made. The wait counts events across however many upload batches they
        // arrive in.
        await(() -> events().size() == 3);

        List<JSONObject> events = events();
        // The event types must arrive in the same order as the log calls.
        assertEquals(Arrays.asList(21, 1, 18), Arrays.asList(events.get(0).getInt("type"), events.get(1).getInt("type"),
                events.get(2).getInt("type")));
        JSONObject suitable = events.get(0);
        // Sequence numbering starts at 1 for the first event.
        assertEquals(1, suitable.getInt("sequence"));
        assertEquals("AdTriggeringEventId", suitable.getJSONArray("entries").getJSONObject(0).getString("name"));
        assertEquals("2", suitable.getJSONArray("entries").getJSONObject(0).getString("value"));
        // The fourth entry of the impression event carries "7", the same value as the sole source
        // in the placement id.
        assertEquals("7", events.get(2).getJSONArray("entries").getJSONObject(3).getString("value"));

        // Opens the impression queue store with a LongListSerializer to read its key list. The
        // upload is finished when that list is empty and the impression directory holds no files.
        KeyValueStore keys = StoreFactory.create(FileUtil.resolve(dirs.impressionQueueDir, environment()),
                new ConverterAdapter(new DefaultConverter()), new LongListSerializer());
        await(() -> ((List<?>) keys.get("postitial-LogEventRunnerQueue")).isEmpty()
                && FileUtil.resolve(dirs.impressionDir, environment()).list().length == 0);
    }

    @Test
    public void aResumeDuringShutdownRestartsTheClientOnceShutdownEnds() throws Exception {
        final AtomicInteger registrations = new AtomicInteger();
        final AppEnvironment plain = environment();
        // Unregistering the network listener is slow, so the resume below arrives mid-shutdown.
        AppEnvironment slowStop = (AppEnvironment) Proxy.newProxyInstance(AppEnvironment.class.getClassLoader(),
                new Class<?>[]{AppEnvironment.class}, (proxy, method, args) -> {
                    // Delays only the unregister task, so the resume below lands during shutdown,
                    // and counts each register task. Every call is then forwarded to the plain
                    // proxy, so runOn still runs the task inline.
                    if (method.getName().equals("runOn") && args[0] instanceof AdClient.UnregisterListenerTask) {
                        Thread.sleep(500);
                    } else if (method.getName().equals("runOn") && args[0] instanceof AdClient.RegisterListenerTask) {
                        registrations.incrementAndGet();
                    }
                    return method.invoke(plain, args);
                });
        AdClient client = new AdClient(slowStop, properties(), "app?sources=3", executor, "", new FileUtil("app"));
        client.resume();
        // The first resume registers the listener once.
        await(() -> registrations.get() == 1);
        client.pause(null);
        client.resume();
        // A second registration shows the client started again after shutdown ended; if it never
        // restarts, await fails the test.
        await(() -> registrations.get() == 2);
    }

    /**
     * Reduces configs to their source types so the expected order can be compared as plain
     * integers.
     */
    static List<Integer> orders(List<PlacementConfig> configs) {
        List<Integer> orders = new ArrayList<>();
        for (PlacementConfig config : configs) {
            orders.add(config.getSourceType());
        }
        return orders;
    }
}
