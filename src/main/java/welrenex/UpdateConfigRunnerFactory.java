/*
 * Wires an UpdateConfigRunner to storage on disk, with the same two-store layout as the log runner
 * factory. Job bodies live in one key-value store under the config directory, and the list of
 * their long keys lives in a second store, cached under its own name. A PersistentQueue joins the
 * two. The runner is an anonymous subclass that, once stopped while the network is up, schedules a
 * restart two minutes later.
 */
package welrenex;

import java.io.File;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateConfigRunnerFactory {
	private final static Logger log = LoggerFactory.getLogger(UpdateConfigRunnerFactory.class);
	private final UpdateConfigRunner runner;
	public UpdateConfigRunnerFactory(AppEnvironment env, Executor exec, String appId, ApiService client, AdClient.ClientState settings, 
			Callback2<Void, Set<PlacementConfig>> storeTerm, FileUtil dirs) {
		File dir = FileUtil.resolve(dirs.configDir, env);
		// Uses DummyConverter where the impression store uses EventJsonConverter.
		ConverterPair conv = new ConverterPair<>(new ConverterAdapter<>(new DummyConverter()), new ConverterAdapter<>(new ByteArrayConverter()));
		ConverterAdapter keyConverter = new ConverterAdapter<>(new DefaultConverter());
		StringKeyFormat keyFormat = new StringKeyFormat();
		KeyValueStore store = StoreFactory.create(dir, keyFormat, keyConverter, keyFormat,
				conv);
		File iQueue = FileUtil.resolve(dirs.configQueueDir, env);
		LongListSerializer config = new LongListSerializer();
		KeyValueStore simpleStore = StoreFactory.create(iQueue, new ConverterAdapter(new DefaultConverter()), config);
		SynchronizedMutableValue queueList = new SynchronizedMutableValue<>(new CachingValueProvider<>(
				"postitial-UpdateConfigRunnerQueue", simpleStore, new ValueSupplier() {

			@Override
			public Object get() {
				return newList();
			}

			public LinkedList<Long> newList() {
				return new LinkedList<Long>();
			}

		}));
		runner = new UpdateConfigRunner(exec, new PersistentQueue<ConfigUpdateJob>(
				queueList, store), appId, client, settings, storeTerm) {
			@Override
			protected void onStop() {
				super.onStop();
				// Unlike the log runner, this check runs on every stop, not on a failed send; with
				// no network, nothing is scheduled.
				if (isStopped() && env.isNetworkConnected()) {
					exec.execute(new Runnable() {
						@Override
						public void run() {
							try {
								// Waits 120000 ms on an executor thread; an interruption is logged
								// and the restart proceeds.
								Thread.sleep(2 * 60 * 1000);
							} catch (InterruptedException e) {
								UpdateConfigRunnerFactory.log.error("<UpdateConfigRunnerFactory><1>, ERROR:", e);
							}
							UpdateConfigRunnerFactory.log.info("Restarting update config job pool.");
							// Reads the runner field at run time, after the constructor has
							// assigned it.
							runner.start(false);
						}
					});
				}
			}
		};
	}
	
	public UpdateConfigRunner getRunner() {
		return runner;
	}
}
