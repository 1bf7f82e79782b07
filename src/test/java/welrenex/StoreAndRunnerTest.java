/*
 * Exercises the parts AdClient is built from, using AdClientTest's static server, data directory
 * and helpers. setUp therefore assigns AdClientTest.server and AdClientTest.dataDir before any
 * test calls pointApiAt, environment or events. The tests cover several areas: they round-trip
 * every job kind through the store converter, and reopen a PersistentQueue on the same directory.
 * They drive a RecordingRunner through batching, flush, stop and a failing send. Finally they run
 * the impression runner and ApiClient against a route that always fails and one that works.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static welrenex.AdClientTest.await;
import static welrenex.AdClientTest.environment;
import static welrenex.AdClientTest.events;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import loopback.LoopbackAdServer;
import loopback.WelreNexApiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules AdClient rests on: job conversion, the disk queue, batching, stop and flush, a failed send,
 * and the fallback to the secondary API host.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAndRunnerTest {

    /**
     * One cached pool serves every runner in a test; tearDown shuts it down with shutdownNow.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();

    @Before
    public void setUp() throws Exception {
        // Every request under "/down/" gets a 503 with the body "down", which makes a host fail on
        // demand.
        AdClientTest.server = LoopbackAdServer.start().route("/welrenex-api/", new WelreNexApiService())
                .route("/down/", request -> LoopbackAdServer.Response.text(503, "text/plain", "down"));
        AdClientTest.dataDir = Files.createTempDirectory("adclient").toFile();
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        AdClientTest.server.stop();
    }

    static PlacementConfig placement() {
        return new PlacementConfig(4, 2, "net", 1, 30, Arrays.asList(3, 1), 0, 50, 25, true, 1, 2);
    }

    @Test
    public void eachJobKindSurvivesTheStoreConversion() throws Exception {
        // Pairing the event JSON converter with the byte-array converter makes serialize return
        // byte[], which the casts below rely on.
        Converter store = new ConverterPair<>(new ConverterAdapter<>(new EventJsonConverter()),
                new ConverterAdapter<>(new ByteArrayConverter()));
        List<Job> jobs = Arrays.asList(
                new ImpressionJob(placement(), 2, 1000L, 5, 3, 1, "1.0", "4"),
                new RequestJob(2000L, 6, 2),
                new RetrievedJob(placement(), 3000L, 7, 3, 1, "1.0", "4"),
                new IdListJob(2, 4000L, 8, Arrays.asList(3, 1)),
                new TimeoutJob(placement(), 5000L, 9, 3, 1, "1.0"),
                new ClickedJob(placement(), 2, 6000L, 10, 3, 1, "1.0"));
        // Each job must come back as the same class, and serializing it again must give the same
        // bytes, so no field is lost or altered on the way.
        for (Job job : jobs) {
            byte[] bytes = (byte[]) store.serialize(job);
            Job back = (Job) store.deserialize(bytes);
            assertEquals(job.getClass(), back.getClass());
            assertEquals(new String(bytes, "UTF-8"), new String((byte[]) store.serialize(back), "UTF-8"));
        }
        // Byte equality alone does not show that a field was read back, so a few getters are
        // checked directly after a round trip.
        ImpressionJob impression = (ImpressionJob) store.deserialize(store.serialize(jobs.get(0)));
        assertEquals("4", impression.getAdSourceId());
        assertEquals(2, impression.getPlacementConfig().getSlot());
        assertEquals("4", ((RetrievedJob) store.deserialize(store.serialize(jobs.get(2)))).getAdSourceId());
        IdListJob ids = (IdListJob) store.deserialize(store.serialize(jobs.get(3)));
        assertEquals(2, ids.getLaunchType());
        assertEquals(8, ids.getSequence());
        assertEquals(Arrays.asList(3, 1), ids.getIds());
    }

    /**
     * The queue keeps two stores in the directory: "jobs" holds job bodies, and "keys" holds the
     * ordered LinkedList<Long> of ids under the key "queue". When nothing is stored yet, the
     * provider supplies an empty list. Opening a second queue on the same directory reads back the
     * saved order.
     */
    static PersistentQueue<Job> queue(File dir) {
        KeyValueStore bodies = StoreFactory.create(new File(dir, "jobs"), new StringKeyFormat(),
                new ConverterAdapter<>(new DefaultConverter()), new StringKeyFormat(),
                new ConverterPair<>(new ConverterAdapter<>(new EventJsonConverter()), new ConverterAdapter<>(new ByteArrayConverter())));
        KeyValueStore keys = StoreFactory.create(new File(dir, "keys"), new ConverterAdapter(new DefaultConverter()),
                new LongListSerializer());
        return new PersistentQueue<Job>(new SynchronizedMutableValue<>(new CachingValueProvider<LinkedList<Long>>(
                "queue", keys, () -> new LinkedList<Long>())), bodies);
    }

    @Test
    public void persistentQueueKeepsItsJobsInOrderAcrossARestart() throws Exception {
        File dir = Files.createTempDirectory("queue").toFile();
        Queue<Job> before = queue(dir);
        for (int i = 1; i <= 3; i++) {
            before.add(new RequestJob(i, i, 2));
        }
        // Polling removes job 1, so only jobs 2 and 3 should be left on disk.
        assertEquals(1, ((RequestJob) before.poll()).getSequence());

        // A second queue on the same directory acts as a restart: it holds jobs 2 and 3 in order,
        // and job 4 is appended after them.
        Queue<Job> after = queue(dir);
        assertEquals(2, after.size());
        assertEquals(2, ((RequestJob) after.poll()).getSequence());
        after.add(new RequestJob(4, 4, 2));
        assertEquals(3, ((RequestJob) after.poll()).getSequence());
        assertEquals(4, ((RequestJob) after.poll()).getSequence());
        assertEquals(null, after.poll());
    }

    /** Records each batch; fails while failing is set. */
    static class RecordingRunner extends BatchJobRunner<Integer> {
        final List<List<Integer>> batches = Collections.synchronizedList(new ArrayList<List<Integer>>());
        /**
         * failing and stops are written on one thread and read on another, hence volatile.
         */
        volatile boolean failing;
        volatile int stops;

        RecordingRunner(Queue<Integer> queue, int delay, ExecutorService executor) {
            // Judging by the 30-job test, which splits into batches of 25 and 5, the 25 passed
            // here caps the batch size.
            super(queue, 1, delay, 25, executor, true, "test");
        }

        @Override
        protected void onStart() {
        }

        @Override
        protected void sendBatch(List<Integer> batch) throws RunnerException {
            if (failing) {
                throw new RunnerException("down");
            }
            // A copy is stored, so the record does not depend on what the runner later does with
            // the list it passed in.
            batches.add(new ArrayList<>(batch));
        }

        @Override
        protected void onStop() {
            stops++;
        }

        @Override
        protected void onSendFailed(List<Integer> batch) {
        }
    }

    @Test
    public void runnerSendsBatchesOfOneToTwentyFiveAfterTheDelay() throws Exception {
        Queue<Integer> queue = new LinkedList<>();
        RecordingRunner runner = new RecordingRunner(queue, 50, executor);
        for (int i = 0; i < 30; i++) {
            runner.submit(i);
        }
        // The wait exceeds the 50 ms delay, so a batch would already show if submit alone started
        // sending.
        Thread.sleep(100);
        assertTrue("nothing goes before start", runner.batches.isEmpty());
        runner.start(false);
        // Thirty jobs give a batch of 25 and then one of 5. The runner stops running once the
        // queue is empty.
        await(() -> runner.batches.size() == 2 && !runner.isRunning());
        assertEquals(25, runner.batches.get(0).size());
        assertEquals(Arrays.asList(25, 26, 27, 28, 29), runner.batches.get(1));
        assertTrue(queue.isEmpty());

        // After the runner has gone idle, one more submit is sent without another start call.
        runner.submit(30);
        await(() -> runner.batches.size() == 3);
        assertEquals(Collections.singletonList(30), runner.batches.get(2));
    }

    @Test
    public void flushSendsAtOnceAndStopKeepsLaterJobsQueued() throws Exception {
        Queue<Integer> queue = new LinkedList<>();
        // A one-minute delay means only setSendNow can cause a send within the test.
        RecordingRunner runner = new RecordingRunner(queue, 60000, executor);
        runner.start(false);
        runner.submit(1);
        runner.setSendNow(true);
        await(() -> runner.batches.size() == 1);

        runner.submit(2);
        // After stop, neither submit nor setSendNow sends anything: job 2 and the later job 3 both
        // stay queued in order.
        runner.stop();
        await(() -> !runner.isRunning());
        runner.submit(3);
        runner.setSendNow(true);
        Thread.sleep(100);
        assertEquals(1, runner.batches.size());
        assertEquals(Arrays.asList(2, 3), new ArrayList<>(queue));
        assertTrue(runner.isStopped());
        // onStop follows a stop that a failed send causes, not stop().
        assertEquals(0, runner.stops);
        runner.failing = true;
        // start(true) with failing set makes the send throw, which stops the runner and calls
        // onStop once.
        runner.start(true);
        await(() -> runner.stops == 1);
        assertTrue(runner.isStopped());
    }

    @Test
    public void failedSendKeepsTheBatchAndARestartSendsIt() throws Exception {
        // With both hosts down, every send attempt fails.
        AdClientTest.pointApiAt("/down/", "/down/");
        FileUtil dirs = new FileUtil("retry");
        AdClient.ClientState state = new AdClient.ClientState(true, "0", "0", new InMemoryKeyValueStore<>(), true, 0, 0,
                false, "", executor, "", false);
        ApiService api = new ApiClient(new PrimaryApiConnector(""), new SecondaryApiConnector(""),
                response -> null, new ValueHolder<String>());
        BatchJobRunner<Job> runner = new LogImpressionRunnerFactory(environment(), executor, "retry", api, state, dirs)
                .getRunner();
        runner.submit(new RequestJob(1L, 1, 2));
        runner.start(true);
        // The failed send tried each host once, which gives two requests, and left the job stored
        // as one file in the impression directory.
        await(() -> runner.isFailed());
        assertTrue(runner.isStopped());
        assertEquals(2, AdClientTest.server.requests().size());
        assertEquals(1, FileUtil.resolve(dirs.impressionDir, environment()).list().length);

        // With both hosts pointed at the working API, a restart sends the stored job as one event
        // and empties the directory.
        AdClientTest.pointApiAt("/welrenex-api/", "/welrenex-api/");
        runner.start(true);
        await(() -> events().size() == 1);
        await(() -> !runner.isRunning());
        assertFalse(runner.isFailed());
        assertEquals(0, FileUtil.resolve(dirs.impressionDir, environment()).list().length);
    }

    @Test
    public void apiFallsBackToTheSecondaryHost() throws Exception {
        // The primary host always fails and the secondary works, so the config can only come from
        // the secondary.
        AdClientTest.pointApiAt("/down/", "/welrenex-api/");
        ApiService api = new ApiClient(new PrimaryApiConnector("k"), new SecondaryApiConnector("k"),
                response -> null, new ValueHolder<String>());
        ClientConfig config = api.getClientConfig(new ClientConfigRequest("app?sources=9&adsEnabled=false", 1, "1.0", "0", "2"));
        // The expected values, ads disabled and source type 9, are the ones written into the app
        // id string.
        assertFalse(config.isAdsEnabled());
        assertEquals(9, config.getPlacementConfigs().iterator().next().getSourceType());
        List<LoopbackAdServer.Request> requests = AdClientTest.server.requests();
        // The recorded order shows that the primary host is tried first, then the secondary.
        assertEquals("/down/GET_CLIENT_CONFIG", requests.get(0).path);
        assertEquals("/welrenex-api/GET_CLIENT_CONFIG", requests.get(1).path);

        AdClientTest.pointApiAt("/down/", "/down/");
        try {
            api.getClientConfig(new ClientConfigRequest("app", 1, "1.0", "0", "2"));
            // Reached only if the call returns even though both hosts fail.
            throw new AssertionError("no host answered");
        } catch (ApiException expected) {
            // When no host answers, the error is an ApiException but not an
            // InvalidResponseException.
            assertFalse(expected instanceof InvalidResponseException);
        }
    }
}
