/*
 * Subclasses supply the transport and the lifecycle hooks. The queue and all flags are guarded by
 * the runner's own monitor, while sendBatch and the hooks run outside it. wake is the only path to
 * the executor, and it claims the sending flag so at most one sendAll loop runs at a time. sendAll
 * copies a batch under the lock, sends it unlocked, then removes that many jobs from the head.
 * That removal relies on nothing else taking jobs from the queue meanwhile.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the jobs of a queue in batches on an executor. Once started, and while the queue holds at
 * least minBatch jobs, it waits delayMillis (unless a send is requested at once), sends up to
 * maxBatch jobs from the head through sendBatch, and removes them only when that succeeds. When the
 * queue runs out it goes idle until the next submit.
 * <p>
 * A RunnerException keeps the batch in the queue and marks the runner failed; with stopOnFailure
 * it is also stopped. onSendFailed gets the batch, and onStop follows a stop that a failure causes,
 * not stop(). start clears both marks.
 */
public abstract class BatchJobRunner<T> {

    private static final Logger LOG = LoggerFactory.getLogger(BatchJobRunner.class);
    private final Queue<T> queue;
    private final int minBatch;
    private final int delayMillis;
    private final int maxBatch;
    private final Executor executor;
    private final boolean stopOnFailure;
    private final String name;
    /**
     * started lets sendAll proceed, and sending marks a live sendAll loop. stopped and failed are
     * only reported. sendNow skips the delay before one batch.
     */
    private boolean started;
    private boolean stopped;
    private boolean failed;
    private boolean sending;
    private boolean sendNow;

    public BatchJobRunner(Queue<T> queue, int minBatch, int delayMillis, int maxBatch, Executor executor,
                          boolean stopOnFailure) {
        // The default name appears only in log lines.
        this(queue, minBatch, delayMillis, maxBatch, executor, stopOnFailure, "EventRunner");
    }

    public BatchJobRunner(Queue<T> queue, int minBatch, int delayMillis, int maxBatch, Executor executor,
                          boolean stopOnFailure, String name) {
        this.queue = queue;
        this.minBatch = minBatch;
        this.delayMillis = delayMillis;
        this.maxBatch = maxBatch;
        this.executor = executor;
        this.stopOnFailure = stopOnFailure;
        this.name = name;
    }

    protected abstract void onStart();

    protected abstract void sendBatch(List<T> batch) throws RunnerException;

    protected abstract void onStop();

    protected abstract void onSendFailed(List<T> batch);

    /**
     * Queues the job; a started runner sends it with the next batch.
     */
    public void submit(T job) {
        synchronized (this) {
            // Added under the lock because sendAll iterates over and removes from the same queue.
            queue.add(job);
        }
        wake();
    }

    /**
     * Starts (or restarts) sending; with sendNow the first batch goes without the delay.
     */
    public void start(boolean sendNow) {
        synchronized (this) {
            started = true;
            stopped = false;
            failed = false;
            // OR-ed, so start(false) does not drop a pending immediate send.
            this.sendNow |= sendNow;
        }
        onStart();
        wake();
    }

    /**
     * Stops sending after the batch in flight, if any; the queue is kept.
     */
    public synchronized void stop() {
        started = false;
        stopped = true;
        // Wakes a sendAll that is waiting out its delay; it then sees started is false and exits
        // without sending.
        notifyAll();
    }

    /**
     * Asks a started runner to send what is queued at once, without waiting for the delay.
     */
    public void setSendNow(boolean sendNow) {
        synchronized (this) {
            // A plain assignment, so setSendNow(false) cancels a pending immediate send.
            this.sendNow = sendNow;
            notifyAll();
        }
        wake();
    }

    /**
     * True while queued jobs are being sent.
     */
    public synchronized boolean isRunning() {
        return sending;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public synchronized boolean isFailed() {
        return failed;
    }

    private void wake() {
        synchronized (this) {
            // For example, with minBatch 5 and 3 jobs queued, nothing is scheduled until the fifth
            // submit. A failed runner stays idle until start clears the mark.
            if (!started || failed || sending || queue.size() < minBatch) {
                return;
            }
            // Set before the lock is released, so a concurrent wake cannot start a second loop.
            sending = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendAll();
            }
        });
    }

    private void sendAll() {
        while (true) {
            List<T> batch = new ArrayList<T>();
            synchronized (this) {
                // Each pass measures the delay from its own start, and an early wakeup just
                // recomputes what is left. For example, with delayMillis 1000 and a wakeup at 400
                // ms, it waits 600 more.
                long until = System.currentTimeMillis() + delayMillis;
                for (long left = delayMillis; !sendNow && started && left > 0; left = until - System.currentTimeMillis()) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        LOG.warn(name + " interrupted while waiting", e);
                        // An interrupt ends the wait early, and the batch goes out if the runner
                        // is still started.
                        break;
                    }
                }
                // Cleared on every pass, so one request skips the delay for only one batch.
                sendNow = false;
                if (!started) {
                    sending = false;
                    return;
                }
                // Copies without removing, so a failed send leaves the jobs queued in their order.
                for (Iterator<T> it = queue.iterator(); it.hasNext() && batch.size() < maxBatch; ) {
                    batch.add(it.next());
                }
                // When fewer than minBatch jobs are left, the loop ends and frees sending for the
                // next wake.
                if (batch.size() < minBatch) {
                    sending = false;
                    return;
                }
            }
            try {
                sendBatch(batch);
                synchronized (this) {
                    // Removes as many jobs from the head as were sent; jobs submitted during the
                    // send went to the tail and stay.
                    for (int i = 0; i < batch.size(); i++) {
                        queue.remove();
                    }
                }
            } catch (RunnerException e) {
                LOG.error(name + " failed to send " + batch.size() + " jobs", e);
                synchronized (this) {
                    // Clearing sending lets a later start schedule a new loop.
                    failed = true;
                    sending = false;
                    if (stopOnFailure) {
                        started = false;
                        stopped = true;
                    }
                }
                // These callbacks run outside the lock, and onStop runs only after a failure stop,
                // never after stop().
                onSendFailed(batch);
                if (stopOnFailure) {
                    onStop();
                }
                return;
            }
        }
    }
}
