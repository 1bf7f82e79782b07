/*
 * Hands out one AdRequestFactoryProvider per slot. The first get for a slot creates the factory
 * through env.createWorker, and later calls return the stored one.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The ad network of each placement: asks the environment for a placement's factory once, by its
 * source type, and keeps it by slot. The factory reads its placement afresh from the client state.
 */
public class AdNetworkCache extends AbstractReadableCache<PlacementConfig, AdRequestFactoryProvider> {
	private final AppEnvironment env;
	private final AdSession session;
	private final ExecutorService executor;
	private final Map<Integer, AdRequestFactoryProvider> providers = new HashMap<Integer, AdRequestFactoryProvider>();

	public AdNetworkCache(AppEnvironment env, AdSession session, ExecutorService executor) {
		this.env = env;
		this.session = session;
		this.executor = executor;
	}

	@Override
	public AdRequestFactoryProvider get(final PlacementConfig config) {
		// The check and the creation run under the map's lock, so two threads asking for the same
		// new slot get one factory.
		synchronized (providers) {
			// The map is keyed by slot alone, so a later config for the same slot with another
			// source type still gets the first factory.
			if (!providers.containsKey(config.getSlot())) {
				providers.put(config.getSlot(), env.createWorker(config.getSourceType(), new AdRequestSourceProvider() {
					@Override
					public ValueSupplier<PlacementConfig> getRequestStream() {
						return new ValueSupplier<PlacementConfig>() {
							@Override
							public PlacementConfig get() {
								// The slot is looked up in the session state by its decimal string
								// on every call. When the state has no entry for it, the config
								// from the first get is used.
								PlacementConfig latest = session.getState().getType(String.valueOf(config.getSlot()));
								return latest != null ? latest : config;
							}
						};
					}
				}, executor));
			}
			return providers.get(config.getSlot());
		}
	}
}
