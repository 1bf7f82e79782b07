/*
 * Sends tracking requests through WebUtil on a shared background executor built from a
 * single-thread executor. Responses are only logged, and failures are logged, not retried.
 */
package welrenex;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlPinger {
    private static final Logger log = LoggerFactory.getLogger(UrlPinger.class);
    private static final Executor executor = new ExecutorAdapter(Executors.newSingleThreadExecutor());

    /**
     * Rejects a null url with IllegalArgumentException, and a malformed one fails as an
     * IOException from the URL constructor. Each request asks the server to close the connection.
     */
    public static String fetch(final String url) throws UnauthorizedException, IOException {
        if (url == null) {
            throw new IllegalArgumentException("Url must not be null.");
        }
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");
        return WebUtil.fetchString(new URL(url), headers);
    }

    /**
     * Queues one task per URL in list order, and a null list does nothing. Each task first polls
     * the callback with null every five seconds until it returns true, and only then fetches its
     * URL.
     */
    public static void pingAll(final Callback2<Boolean, Void> callback, final List<String> trackings) {
        if (trackings != null) {
            log.debug("tracking " + trackings.size());
            for (final String url : trackings) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        while (!callback.call(null)) {
                            try {
                                Thread.sleep(5000);
                            } catch (final InterruptedException e) {
                                log.error("ERROR:", e);
                            }
                        }
                        log.debug("ping " + url);
                        try {
                            final String trackResponse = fetch(url);
                            log.debug("ping response " + trackResponse);
                        } catch (final Exception e) {
                            log.error("FAILED TRACKING " + url, e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Queues a single fetch with no callback gate.
     */
    public static void ping(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                log.debug("ping " + url);
                try {
                    final String trackResponse = fetch(url);
                    log.debug("ping response " + trackResponse);
                } catch (final Exception e) {
                    log.error("FAILED TRACKING " + url, e);
                }
            }
        });
    }
}
