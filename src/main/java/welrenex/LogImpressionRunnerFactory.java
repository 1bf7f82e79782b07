/*
 * Wires a LogImpressionRunner to storage on disk. Job bodies go in one key-value store under the
 * impression directory, while the order of their long keys is kept as a comma-separated list in a
 * second store, cached under a fixed name and guarded by SynchronizedMutableValue. A
 * PersistentQueue combines the two for the runner. The runner is an anonymous subclass that, after
 * a failed send while stopped with the network up, schedules a restart two minutes later.
 */
package welrenex;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogImpressionRunnerFactory {

    private final static Logger log = LoggerFactory.getLogger(LogImpressionRunnerFactory.class);
    private final LogImpressionRunner runner;

    public LogImpressionRunnerFactory(AppEnvironment env, Executor exec, String appId,
                                      ApiService client, AdClient.ClientState settings, FileUtil dirs) {
        // Stores job bodies, converted by EventJsonConverter and ByteArrayConverter, with string
        // keys.
        File dir = FileUtil.resolve(dirs.impressionDir, env);
        ConverterPair conv = new ConverterPair<>(new ConverterAdapter<>(
                new EventJsonConverter()), new ConverterAdapter<>(
                new ByteArrayConverter()));
        ConverterAdapter keyConverter = new ConverterAdapter<>(new DefaultConverter());
        StringKeyFormat keyFormat = new StringKeyFormat();
        KeyValueStore store = StoreFactory.create(dir, keyFormat,
                keyConverter, keyFormat,
                conv);
        File iQueue = FileUtil.resolve(dirs.impressionQueueDir, env);
        LongListSerializer longListSerializer = new LongListSerializer();
        // Holds only the key list, written and read by LongListSerializer.
        KeyValueStore store2 = StoreFactory.create(iQueue, new ConverterAdapter(new DefaultConverter()),
                longListSerializer);
        SynchronizedMutableValue queueList = new SynchronizedMutableValue<>(new CachingValueProvider<>(
                "postitial-LogEventRunnerQueue", store2, new AbstractValueSupplier() {

            // Gives a new empty LinkedList each time it is called.
            @Override
            public Object get() {
                return newList();
            }

            public LinkedList<Long> newList() {
                return new LinkedList<Long>();
            }

        }));
        runner = new LogImpressionRunner(exec, new PersistentQueue<Job>(
                queueList, store), appId, client, settings) {
            @Override
            protected void onSendFailed(List<Job> jobs) {
                super.onSendFailed(jobs);
                // Both conditions must hold; with no network, nothing is scheduled.
                if (isStopped() && env.isNetworkConnected()) {
                    exec.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Waits 2 * 60 * 1000 = 120000 ms on an executor thread, which
                                // stays busy for the whole wait.
                                Thread.sleep(2 * 60 * 1000);
                            } catch (InterruptedException e) {
                                LogImpressionRunnerFactory.log.error("<LogImpressionRunnerFactory><1>, ERROR:", e);
                            }
                            LogImpressionRunnerFactory.log.info("Restarting impression job pool.");
                            // Reads the runner field when the task runs, by which time the
                            // constructor has assigned it; an interrupted sleep is logged and the
                            // restart happens at once.
                            runner.start(false);
                        }
                    });
                }
            }
        };
    }

    public BatchJobRunner<Job> getRunner() {
        return runner;
    }

}
