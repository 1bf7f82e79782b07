package welrenex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheFactory {

	/**
	 * Builds the schema cache: a memory store listed before a file store, with SchemaLoader
	 * filling misses. Reads go through a synchronized wrapper.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ReadableCache<String, Map<AdType, RenderSpec>> createCache(
			AppEnvironment env) {
		
		List prio1 = new ArrayList<>();
		
		CodecStore fileCache = new CodecStore<>(FileStore.create(new File(env.getCacheFile("imd-cache"), "schema_cache_new"), 1000000), new Serializer<>(new ObjectCodec()));
		
		CodecStore memoryCache = new CodecStore<>(new MemoryStore<>(new ValueSizer(), 500000), new PassThroughCodec<>());
		
		CodecStore fd = new CodecStore<>(fileCache, new PassThroughCodec<>());

		
		// The order of prio1 sets the lookup order: memory first, then file.
		prio1.add(memoryCache);
		prio1.add(fd);
		
		CompositeCache obj = new CompositeCache<>(prio1, true);
		
		return new SynchronizedReadableCache<>(new CachingLoader<>(new SchemaLoader(), obj, new MemoryStore<>()));
	}

}
