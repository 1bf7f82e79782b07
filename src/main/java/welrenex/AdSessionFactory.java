/*
 * Caches AdClient instances by the name "placement-apiKey". Each client is built on first request,
 * with a property store in a directory derived from that name.
 */
package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One AdClient per placement and API key, kept for the life of the process. Each client keeps its
 * properties and queues in its own directories.
 */
public class AdSessionFactory {
	private final AppEnvironment env;
	private final ExecutorWrapper executor;
	private final Map<String, AdClient> sessions = new HashMap<String, AdClient>();

	public AdSessionFactory(AppEnvironment env, ExecutorWrapper executor) {
		this.env = env;
		this.executor = executor;
	}

	@SuppressWarnings("unchecked")
	public AdSession getSession(String placement, String apiKey) throws ConversionException {
		// Example: placement "home" and key "k1" give the name "home-k1", which is used both as
		// the cache key and as the source of the store's directory.
		String name = placement + "-" + apiKey;
		// Lookup and creation happen under one lock, so concurrent callers asking for the same
		// name get the same client.
		synchronized (sessions) {
			AdClient session = sessions.get(name);
			if (session == null) {
				// If building the store or the client throws, nothing is put in the map, so the
				// next call tries again.
				KeyValueStore<String, Serializable> properties = StoreFactory.create(
						FileUtil.resolveDir("postitial-configuration/" + new StringKeyFormat().format(name) + "/properties", env),
						new DefaultConverter(), new ByteArrayConverter());
				session = new AdClient(env, properties, placement, executor, apiKey, new FileUtil(name));
				sessions.put(name, session);
			}
			return session;
		}
	}
}
