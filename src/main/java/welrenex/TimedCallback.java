/*
 * Pairs an AdLifecycleListener with a timeout in milliseconds, exposing only the listener, through
 * getCallback.
 */
package welrenex;

public class TimedCallback {

    private final AdLifecycleListener callback;
    private final long timeoutMillis;


    public TimedCallback(long timemillis, AdLifecycleListener callback) {
        this.callback = callback;
        this.timeoutMillis=timemillis;

    }

    public AdLifecycleListener getCallback() {
        return callback;
    }

}
