/*
 * The object's own monitor guards both flags and the held list, and every call to the executor
 * happens outside that lock.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Holds posted tasks until start, then runs them, and every later one, on the executor. After
 * shutdown, tasks are dropped.
 */
public class TaskScheduler {
	private final Executor executor;
	private final List<Runnable> waiting = new ArrayList<Runnable>();
	private boolean started;
	private boolean shutdown;

	public TaskScheduler(Executor executor) {
		this.executor = executor;
	}

	public void post(Runnable task) {
		synchronized (this) {
			if (shutdown) {
				return;
			}
			if (!started) {
				waiting.add(task);
				return;
			}
		}
		// Runs outside the lock, so a slow executor never blocks other posts.
		executor.execute(task);
	}

	public void start() {
		List<Runnable> tasks;
		synchronized (this) {
			if (started || shutdown) {
				return;
			}
			started = true;
			// Held tasks are copied and cleared under the lock, then handed over in posting order;
			// a second start, or one after shutdown, does nothing.
			tasks = new ArrayList<Runnable>(waiting);
			waiting.clear();
		}
		for (Runnable task : tasks) {
			executor.execute(task);
		}
	}

	public void shutdown() {
		synchronized (this) {
			// Only stops future handoff; tasks already given to the executor still run.
			shutdown = true;
			waiting.clear();
		}
	}
}
