/*
 * Schedules runnables, either plainly or after a given delay.
 */
package welrenex;

public interface TaskExecutor {
    void post(Runnable runnable);

    void postDelayed(Runnable r, long delay);
}
