/*
 * Adapts an existing ExecutorService by forwarding. AbstractExecutorService builds submit,
 * invokeAll and invokeAny on top of execute, so those tasks also end up on the wrapped service.
 */
package welrenex;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService that hands every task and lifecycle call to the wrapped service.
 */
public class ExecutorWrapper extends AbstractExecutorService {
	private final ExecutorService executor;

	public ExecutorWrapper(ExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public void execute(Runnable command) {
		executor.execute(command);
	}

	@Override
	public void shutdown() {
		executor.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		return executor.shutdownNow();
	}

	@Override
	public boolean isShutdown() {
		return executor.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return executor.isTerminated();
	}

	/**
	 * Waits on the wrapped service only. Tasks given to the wrapper are that service's tasks, so
	 * its termination covers them.
	 */
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return executor.awaitTermination(timeout, unit);
	}
}
