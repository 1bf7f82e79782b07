/*
 * Reads a key from three stores in turn: the per-process loaded store first, then the loader, then
 * the cache as a fallback. A successful load is written to both cache and loaded, so later calls
 * in the same process skip the loader.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads each key once per process and keeps what it loaded in the cache. When a load fails or
 * gives nothing, the value kept in the cache, from an earlier load or an earlier run, is given.
 */
public class CachingLoader<K, V> implements ReadableCache<K, V> {
	private static final Logger log = LoggerFactory.getLogger(CachingLoader.class);

	private final ReadableCache<K, V> loader;
	private final KeyValueStore<K, V> cache;
	private final KeyValueStore<K, V> loaded;

	public CachingLoader(ReadableCache<K, V> loader, KeyValueStore<K, V> cache, KeyValueStore<K, V> loaded) {
		this.loader = loader;
		this.cache = cache;
		this.loaded = loaded;
	}

	@Override
	public V get(K key) throws ConversionException {
		V value = loaded.get(key);
		if (value != null) {
			return value;
		}
		try {
			value = loader.get(key);
		} catch (ConversionException e) {
			log.error("load of " + key + " failed, the cached copy is used", e);
		}
		// A failed load leaves value null, so it reaches this fallback the same way as a load that
		// found nothing.
		if (value == null) {
			return cache.get(key);
		}
		cache.set(key, value);
		loaded.set(key, value);
		return value;
	}

	@Override
	public boolean contains(K key) throws ConversionException {
		// Goes through get, so asking may itself run a load and write both stores.
		return get(key) != null;
	}
}
