/*
 * Builds the string-keyed cache of per-AdType RenderSpec maps. An in-memory store and a file store
 * under the "imd-cache" cache location are combined into a composite. A SchemaLoader is placed in
 * front of that composite, and the whole is wrapped in a synchronized readable cache.
 */
package welrenex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheFactory {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ReadableCache<String, Map<AdType, RenderSpec>> createCache(
			AppEnvironment env) {
		
		List stores = new ArrayList<>();
		
		// The file store is capped at 1000000 and stores values through an ObjectCodec serializer.
		CodecStore fileCache = new CodecStore<>(FileStore.create(new File(env.getCacheFile("imd-cache"), "schema_cache_new"), 1000000), new Serializer<>(new ObjectCodec()));
		
		// The memory store is sized by ValueSizer and capped at 500000, and keeps values without
		// encoding.
		CodecStore memoryCache = new CodecStore<>(new MemoryStore<>(new ValueSizer(), 500000), new PassThroughCodec<>());
		
		CodecStore fileStore = new CodecStore<>(fileCache, new PassThroughCodec<>());

		
		// The order of stores sets the lookup order: memory first, then file.
		stores.add(memoryCache);
		stores.add(fileStore);
		
		CompositeCache composite = new CompositeCache<>(stores, true);
		
		return new SynchronizedReadableCache<>(new CachingLoader<>(new SchemaLoader(), composite, new MemoryStore<>()));
	}

}
