/*
 * evaluate reads the placement's last skip time and compares its age with the delay; recordSkip
 * writes the current time under the same key. Times are stored as strings of epoch milliseconds.
 */
package welrenex;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells which show chance of a placement applies: the first one, or the subsequent one while a
 * skip of that placement is recent. A skip stays recent for the client config's interval (in
 * seconds), which is also the delay between ads. Skips are kept in the client's property store.
 */
public class ShowPolicy {
	private static final Logger LOG = LoggerFactory.getLogger(ShowPolicy.class);

	public enum PolicyResult {
		FIRST_POSSIBILITY,
		SUBSEQUENT_POSSIBILITY
	}

	private final AdClient.ClientState state;
	private final KeyValueStore<String, Serializable> properties;
	private final ExecutorService executor;

	public ShowPolicy(AdClient.ClientState state, KeyValueStore<String, Serializable> properties, ExecutorService executor) {
		this.state = state;
		this.properties = properties;
		this.executor = executor;
	}

	public PolicyResult evaluate(PlacementConfig config) {
		try {
			Serializable skipped = properties.get(skipKey(config));
			// Example: an interval of 30 gives 30000 ms, so a skip stored 12000 ms ago is recent
			// and gives SUBSEQUENT_POSSIBILITY. An absent or non-string value counts as no skip.
			if (skipped instanceof String
					&& System.currentTimeMillis() - Long.parseLong((String) skipped) < getDelay() * 1000L) {
				return PolicyResult.SUBSEQUENT_POSSIBILITY;
			}
		} catch (ConversionException e) {
			LOG.error("ERROR reading skip", e);
		}
		return PolicyResult.FIRST_POSSIBILITY;
	}

	/**
	 * The write runs on the executor.
	 */
	public void recordSkip(PlacementConfig config) {
		final String key = skipKey(config);
		// The time is taken on the caller's thread, so the skip counts from the call and not from
		// when the write runs.
		final String now = String.valueOf(System.currentTimeMillis());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					properties.set(key, now);
				} catch (ConversionException e) {
					LOG.error("ERROR saving skip", e);
				}
			}
		});
	}

	public int getDelay() {
		return state.getInterval();
	}

	private static String skipKey(PlacementConfig config) {
		return "postitial-skip-" + config.getSlot();
	}
}
