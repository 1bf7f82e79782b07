/*
 * Queues tasks and counts the workers that are running. A worker runs one task, then reposts
 * itself through the dispatcher to take the next, and stops when the queue is empty.
 */
package welrenex;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks in submission order on another executor, at most limit of them at a time (one
 * for a SerialExecutor proper). When a task ends, the next one is handed on through the
 * dispatcher.
 */
public class SerialExecutor implements Executor {

    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private final Executor executor;
    private final Executor dispatcher;
    private final int limit;
    private int active;

    public SerialExecutor(Executor executor) {
        this(executor, executor, 1);
    }

    SerialExecutor(Executor executor, Executor dispatcher, int limit) {
        this.executor = executor;
        this.dispatcher = dispatcher;
        this.limit = limit;
    }

    @Override
    public void execute(final Runnable task) {
        synchronized (this) {
            tasks.add(task);
            // At the limit the task only waits in the queue; a running worker will pick it up.
            if (active >= limit) {
                return;
            }
            active++;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runNext();
            }
        });
    }

    private void runNext() {
        Runnable task;
        synchronized (this) {
            task = tasks.poll();
            if (task == null) {
                // A worker retires only here, under the same lock as the check in execute, so a
                // task added now either finds a free slot or is taken by a live worker.
                active--;
                return;
            }
        }
        try {
            task.run();
        } finally {
            // In finally, so a task that throws still hands on the next one.
            dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    runNext();
                }
            });
        }
    }
}
