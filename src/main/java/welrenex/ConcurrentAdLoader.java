package welrenex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the load on the executor at construction. Once timeoutMs passes with no result, it
 * reports a NoAdResult instead.
 */
public class ConcurrentAdLoader {
	private static final Logger logger = LoggerFactory.getLogger(ConcurrentAdLoader.class);

	private final long timeoutMs;
	private final PlacementConfig request;

	private final ReadableCache<PlacementConfig, AdRequestFactoryProvider> schemaLoaderCache;

	private volatile LoadedAd3 loadedAd;
	private final Future<?> loadFuture;
	private final StopWatch stopwatch;

	private final Map<String, String> extraParams;
	private final ExecutorService executor;
	private final Map<String, String> params;

	public ConcurrentAdLoader(AppEnvironment appContext, final PlacementConfig request, final ReadableCache<PlacementConfig, AdRequestFactoryProvider> schemaLoaderCache, final Map<String, String> extraParams, final ExecutorService executor) {
		params = HighlanderProvider.parseParams(request.getName());
		this.executor = executor;
		this.extraParams = extraParams;
		this.schemaLoaderCache = schemaLoaderCache;
		this.request = request;

		this.stopwatch = new StopWatch();
		stopwatch.start();

		String osName = appContext.getOsName();

		// Stays -1 when the OS name is not "android" or the API level is missing or not an integer.
		// -1 selects the ordinary timeout.
		int apiLevel = -1;
		if (osName != null && osName.equalsIgnoreCase("android")) {
			String c = appContext.getApiLevel();
			if (c != null) {
				try {
					apiLevel = Integer.parseInt(c);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// values below 20 use the dedicated timeout when configured
		if (apiLevel != -1 && apiLevel < 20) {
			if (params.containsKey("LOAD_TIMEOUT_KITKAT_BELOW_MS")) {
				timeoutMs = Long.parseLong(params.get("LOAD_TIMEOUT_KITKAT_BELOW_MS"));
			} else if (params.containsKey("LOAD_TIMEOUT_MS")) {
				timeoutMs = Long.parseLong(params.get("LOAD_TIMEOUT_MS"));
			} else {
				// 2500 ms is used when no timeout key is present.
				timeoutMs = 2500;
			}
		} else {
			if (params.containsKey("LOAD_TIMEOUT_MS")) {
				timeoutMs = Long.parseLong(params.get("LOAD_TIMEOUT_MS"));
			} else {
				timeoutMs = 2500;
			}
		}

		loadFuture = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					AdRequestFactoryProvider resolver = schemaLoaderCache.get(request);

					AdLoader prov = resolver.getRequestFactory();

					List<Integer> ids = request.getIds();

					// The first id is loaded and the rest are passed as fallbacks. remove(0)
					// changes the list returned by request.getIds(). An empty list yields a
					// NoAdResult.
					if (ids.size() > 0) {
						Integer id = ids.remove(0);
						loadedAd = AdFetcher.loadWithFallback(prov, id, request, ids, extraParams);
						logger.info("ConcurrentAdLoad loaded ad 2 " + loadedAd);
					} else {
						loadedAd = new NoAdResult();
					}
				} catch (Throwable t) {
					logger.error("ERROR", t);
					loadedAd = new NoAdResult();
				}
			}
		});
	}

	private boolean hasTimedOut() {
		return stopwatch.getElapsedTime() > timeoutMs;
	}

	/**
	 * Returns null while the load is still running within the timeout, so callers poll. With
	 * timeoutMs 2500, an unfinished load gives null at 1000 ms and a new NoAdResult at 2600 ms.
	 */
	public LoadedAd3 getAd() {
		if (loadedAd != null) {
			return loadedAd;
		} else if (hasTimedOut()) {
			return new NoAdResult();
		}
		return loadedAd;
	}

	/**
	 * May interrupt a running load. getAd then returns null until the timeout passes.
	 */
	public void cancel() {
		loadFuture.cancel(true);
	}
}
