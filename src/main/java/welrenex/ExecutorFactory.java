/*
 * A class of static methods only; the private constructor prevents instances.
 */
package welrenex;

import java.util.concurrent.Executor;

/**
 * Builds executors that run at most a given number of tasks at a time.
 */
public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    /**
     * Tasks run on executor, in order, at most limit at a time; the dispatcher hands on the next.
     */
    public static Executor create(Executor executor, Executor dispatcher, int limit) {
        // The limit and ordering rules live in SerialExecutor, and this method only passes the
        // three arguments through.
        return new SerialExecutor(executor, dispatcher, limit);
    }
}
