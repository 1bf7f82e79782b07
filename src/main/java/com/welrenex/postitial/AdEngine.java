/*
 * Runs ad loading for callers that implement AdRequestHandler, through one shared engine obtained
 * with getInstance. loadAd throttles calls and hands them to a three-thread load executor. There,
 * loadAdInternal either presents an ad the request's loader already holds, or builds a session,
 * show policy, network cache and AdLoadTask and starts the task with a callback chosen by
 * placement type. Results reach the caller as tasks on the single-thread callbackThreads executor.
 * The request is held weakly through WeakAdWrapper, whose per-load pool is shut down on
 * shutdownThreads once the caller has been collected.
 */
package com.welrenex.postitial;

import com.welrenex.postitial.loader.LoadedAd;

import welrenex.AdLoadTask;
import welrenex.AdRequestHandler;
import welrenex.AdSession;
import welrenex.AdSessionFactory;
import welrenex.AdNetworkCache;
import welrenex.AdTypeSelector;
import welrenex.AppEnvironment;
import welrenex.AppInfo;
import welrenex.Callback;
import welrenex.ConversionException;
import welrenex.ExecutorWrapper;
import welrenex.LoadedAd3;
import welrenex.NetworkUtils;
import welrenex.PlacementType;
import welrenex.ShowPolicy;
import welrenex.SkippedAdResult;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdEngine {
	private static final Logger logger = LoggerFactory.getLogger(AdEngine.class);
	/**
	 * Single-thread executor that WeakAdWrapper.detach uses to run shutdownNow on a released
	 * per-load pool, away from the calling thread.
	 */
	public static final ExecutorWrapper shutdownThreads = new ExecutorWrapper(Executors.newFixedThreadPool(1));
	/**
	 * Single-thread executor that runs every ready, show, skipped and failed callback in this
	 * file, so they reach handlers one at a time in submission order.
	 */
	public static final ExecutorWrapper callbackThreads = new ExecutorWrapper(Executors.newFixedThreadPool(1));
	/**
	 * Size of the fresh pool loadAdInternal creates for each new load; that pool goes to the
	 * AdLoadTask and AdNetworkCache and is owned by the WeakAdWrapper.
	 */
	private final int threadLimit = 30;
	private final AppEnvironment context;
	/**
	 * Three-thread pool that runs loadAdInternal for each accepted loadAd call; it is also handed
	 * to the session factory and to each ShowPolicy.
	 */
	private final ExecutorWrapper loadExecutor;
	private static AdEngine instance;
	/**
	 * Global extras shared by all loads, guarded by their own monitor rather than the engine lock.
	 */
	private static final Map<String, String> userData = new HashMap<String, String>();
	private final AdSessionFactory sessions;

	/**
	 * Private, so the only way to build an engine is getInstance.
	 */
	private AdEngine(AppEnvironment context) {
		this.context = context;
		this.loadExecutor = new ExecutorWrapper(Executors.newFixedThreadPool(3));
		this.sessions = new AdSessionFactory(context, loadExecutor);
	}

	private void loadAdInternal(final AdRequestHandler request) {
		// Locking on the engine makes loads, presents and isAdLoaded checks run one at a time
		// across all requests.
		synchronized (AdEngine.this) {
			logger.debug("calling loadAD");
			final AdLoadTask adLoader = request.getLoader();
			// A request whose loader already holds an ad is not reloaded: banner and interstitial
			// placements present it, and other types get no callback.
			if (adLoader != null && adLoader.hasAd()) {
				switch (request.getPlacementType()) {
				case BANNER:
					presentIfLoaded(request);
					break;
				case INTERSTITIAL:
					presentIfLoaded(request);
					break;
				default:
					break;
				}
			} else {
				ExecutorWrapper adExecutor = new ExecutorWrapper(Executors.newFixedThreadPool(threadLimit));
				// From here on the task and callbacks see the request only through this weak
				// wrapper, which also owns adExecutor.
				final WeakAdWrapper weakAd = new WeakAdWrapper(request, adExecutor);
				try {
					NetworkUtils.init();
					final AdSession session = sessions.getSession(weakAd.getPlacement(), weakAd.getApiKey());
					session.resume();
					logger.debug("RESUMING");
					ShowPolicy showPolicy = new ShowPolicy(session.getState(), session.getProperties(), loadExecutor);
					AdNetworkCache networks = new AdNetworkCache(context,session, adExecutor);
					// Starts from a snapshot of the global data, then writes the request's extras
					// over it; for example, global {a=1,b=2} with request {b=3} gives {a=1,b=3}.
					Map<String, String> extras = AdEngine.copyUserData();
					for (Map.Entry<String, String> entry : weakAd.getExtras().entrySet()) {
						extras.put(entry.getKey(), entry.getValue());
					}
					// This failure callback asks the session for a config update and then reports
					// failure to the request, both on callbackThreads.
					AdLoadTask newLoader = new AdLoadTask(context, adExecutor, new Callback() {
						
						@Override
						public void execute() {
							callbackThreads.execute(new Runnable() {
								
								@Override
								public void run() {
									session.requestConfigUpdate();
									weakAd.onAdFailed();
								}
							});
						}
					}, session.getState(), showPolicy, networks, extras);
					
					AdLoadTask.Callback callback = null;
					// Banners use AdCachedCallback, which may show the ad as soon as it loads;
					// other types only report ready or failed and wait for presentIfLoaded.
					switch (weakAd.getPlacementType()) {
						case BANNER:
							callback = new AdCachedCallback(context,showPolicy,weakAd,session);
							break;
						default:
							callback = new AdLoadTask.Callback() {
								private final AdRequestHandler capturedWeakAd = weakAd;
								
								@Override
								public void onLoaded() {
									logger.debug("holding a reference " + weakAd.toString());
									final AdLoadTask adLoader = capturedWeakAd.getLoader();
									// A null loader, such as after the request was collected and
									// the wrapper returns null, produces no callback at all.
									if (adLoader != null) {
										if (adLoader.hasAd()) {
											callbackThreads.execute(new Runnable() {
												
												@Override
												public void run() {
													capturedWeakAd.onAdReady();
												}
											});
										} else {
											callbackThreads.execute(new Runnable() {
												
												@Override
												public void run() {
													capturedWeakAd.onAdFailed();
												}
											});
										}
									}
								}
							};
					}
					// The loader must be registered on the request before startLoad, because the
					// load callbacks look it up through getLoader().
					weakAd.setLoader(newLoader);
					
					newLoader.startLoad(callback);
					session.logAdRequested(weakAd.getPlacementType());
					
				} catch (ConversionException e) {
					// A ConversionException from the setup steps is only logged; the request
					// receives no callback.
					logger.error("ERROR",e);
				}
				
			}
		}
	}

	/**
	 * Adds or replaces a global extra; it applies only to loads that start afterwards, because
	 * each load copies the map when it starts.
	 */
	public static void addUserData(String key, String value) {
		synchronized (userData) {
			userData.put(key, value);
		}
	}

	/**
	 * Copying under the lock lets the caller merge into the result without touching the shared
	 * map.
	 */
	private static Map<String, String> copyUserData() {
		synchronized (userData) {
			return new HashMap<String, String>(userData);
		}
	}

	/**
	 * The first call creates the engine; later calls return that same instance and ignore their
	 * env argument.
	 */
	public static AdEngine getInstance(AppEnvironment env) {
		synchronized (AdEngine.class) {
			if (instance == null) {
				instance = new AdEngine(env);
			}
			return instance;
		}

	}

	/**
	 * A request without a loader is left alone; otherwise onAdFailed is queued on callbackThreads
	 * and the loader is then cancelled with true.
	 */
	public void cancel(final AdRequestHandler request) {
		final AdLoadTask adLoader = request.getLoader();
		if (adLoader != null) {
			callbackThreads.execute(new Runnable() {
				
				@Override
				public void run() {
					request.onAdFailed();
				}
			});
			
			adLoader.cancel(true);
		} 
	}

	/**
	 * True only when the request has a loader that currently holds an ad.
	 */
	public boolean isAdLoaded(AdRequestHandler request) {
		synchronized (AdEngine.this) {
			AdLoadTask adLoader = request.getLoader();
			if (adLoader == null || !adLoader.hasAd()) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Start times of accepted loadAd calls, newest at the head and oldest at the tail; static, so
	 * the limit is shared by all callers.
	 */
	private static final LinkedList<Long> recentLoads = new LinkedList<Long>();
	
	public void loadAd(final AdRequestHandler request) {
		// allow at most 4 load requests within 10 seconds
		synchronized (recentLoads) {
			long now = System.currentTimeMillis();
			// Drops entries older than ten seconds from the tail. With entries at 4000, 6000, 9000
			// and 12000 ms and now = 13000, none are dropped, so the call is refused; at now =
			// 14500 the 4000 entry goes and the call is accepted.
			while (recentLoads.size() > 0 && recentLoads.peekLast() < now-10000) {
				recentLoads.pollLast();
			}
			if (recentLoads.size() >= 4) {
				// A refused call returns silently, and the request gets no callback.
				return;
			}
			recentLoads.addFirst(System.currentTimeMillis());
		}

		// Any Throwable from loadAdInternal is caught and logged here, so it does not propagate
		// out of the pool task.
		loadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					loadAdInternal(request);
				} catch (Throwable t) {
					logger.error("ERROR:",t);
				}
			}
		});
	}

	// Holds the request weakly; once it is gone the load executor is shut down.
	public static class WeakAdWrapper implements AdRequestHandler {
		/**
		 * Set to null by detach, so a later detach finds nothing to shut down.
		 */
		private ExecutorService executor;
		/**
		 * The key, placement and type are copied at construction, so these getters still answer
		 * after the request has been collected.
		 */
		private final String apiKey;
		private final String adSpace;
		private final PlacementType adType;
		private final WeakReference<AdRequestHandler> adRef;

		public WeakAdWrapper(AdRequestHandler request, ExecutorService executor) {
			this.executor = executor;
			apiKey = request.getApiKey();
			adSpace = request.getPlacement();
			adType = request.getPlacementType();
			adRef = new WeakReference<AdRequestHandler>(request);
		}

		@Override
		public void onAdReady() {
			// Every forwarding method follows the same rule: pass the call to the live request, or
			// detach and drop the call if it has been collected.
			AdRequestHandler ad = adRef.get();
			logger.debug("weak adLoaded " + ad);
			if (ad != null) {
				ad.onAdReady();
			} else {
				detach();
			}
		}

		@Override
		public void showAd(LoadedAd event) {
			AdRequestHandler request = adRef.get();
			logger.debug("weak present " + request);
			if (request != null) {
				request.showAd(event);
			} else {
				detach();
			}
		}

		@Override
		public void onAdSkipped(LoadedAd3 event) {
			AdRequestHandler request = adRef.get();
			if (request != null) {
				request.onAdSkipped(event);
			} else {
				detach();
			}
		}

		@Override
		public void setLoader(AdLoadTask event) {
			// If the request is gone the loader is stored nowhere, and later getLoader calls
			// return null.
			AdRequestHandler request = adRef.get();
			if (request != null) {
				request.setLoader(event);
			} else {
				detach();
			}
		}

		@Override
		public String getApiKey() {

			return apiKey;
		}

		@Override
		public String getPlacement() {

			return adSpace;
		}

		@Override
		public PlacementType getPlacementType() {
			return adType;
		}

		@Override
		public AdLoadTask getLoader() {
			// Returning null once the request is gone makes the load callbacks skip reporting.
			AdRequestHandler request = adRef.get();
			if (request != null) {
				return request.getLoader();
			} else {
				detach();
				return null;
			}
		}

		@Override
		public void onAdFailed() {
			AdRequestHandler request = adRef.get();
			if (request != null) {
				request.onAdFailed();
			} else {
				detach();
			}
		}
		

		@Override
		public Map<String, String> getExtras() {
			AdRequestHandler request = adRef.get();
			if (request != null) {
				return request.getExtras();
			} else {
				detach();
				// The empty map makes the merge loop in loadAdInternal add nothing.
				return new HashMap<String, String>();
			}
		}

		public void detach() {
			logger.debug("detached");
			// The field is read and cleared before the shutdown is queued, so repeated calls from
			// later forwarding methods queue nothing more.
			final ExecutorService toShutdown = executor;
			executor = null;
			if (toShutdown != null) {
				shutdownThreads.execute(new Runnable() {

					@Override
					public void run() {
						logger.info("SHUTTING DOWN NOW");
						toShutdown.shutdownNow();

					}
				});
			}

		}
	}

	/**
	 * consumeAd takes the result out of the loader, and its type picks the callback. A LoadedAd is
	 * logged as suitable and as an impression and then shown, a SkippedAdResult is reported as
	 * skipped, and anything else is reported as failed.
	 */
	public void presentIfLoaded(final AdRequestHandler request) {
		synchronized (AdEngine.this) {
			logger.debug("presenting if loaded");
			AdLoadTask adLoader = request.getLoader();
			logger.debug("presenting loader " + adLoader);
			if (adLoader != null && adLoader.hasAd()) {
				logger.debug("presenting loader " + adLoader.hasAd());
				try {
					// The placement's session is resumed for the logging below and paused once the
					// callback has been queued.
					final AdSession session = sessions.getSession(request.getPlacement(), request.getApiKey());
					session.resume();
					final LoadedAd3 adResult = adLoader.consumeAd();
					logger.debug("adload: " + adResult);
					logger.debug("adloadclass: " + adResult.getClass());
					if (adResult instanceof LoadedAd) {
						final LoadedAd loadedAd = (LoadedAd) (adResult);
						session.logSuitable(loadedAd.getPlacementConfig().getIds(), request.getPlacementType());

						session.logImpression(loadedAd.getPlacementConfig(), 
								loadedAd.getAdType(), 
								request.getPlacementType(), 
								AppInfo.getAppVersion(), 
								AppInfo.getSdkVersion());
						
						
						callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {
								request.showAd(loadedAd);			
							}
						});
					} else if (adResult instanceof SkippedAdResult) {
						callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {
								request.onAdSkipped(adResult);			
							}
						});
					} else {
						callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {
								request.onAdFailed();								
							}
						});
					}

					// Pauses the session once this result has been dispatched.
					session.pause(null);
				
				} catch (Throwable e) {
					// Any error, including a null result from consumeAd failing at getClass, is
					// logged, and no callback is queued.
					logger.error("ERROR: " + e.getMessage(),e);
				}
			}

		}

	}
	/**
	 * Load callback for banners. When AdTypeSelector picks an immediate type, it consumes the ad
	 * and dispatches it as presentIfLoaded does, queueing onAdReady before showAd for a LoadedAd.
	 * Otherwise it only reports ready or failed according to hasAd. If the loader is null nothing
	 * happens; otherwise the session is paused.
	 */
	static class AdCachedCallback implements AdLoadTask.Callback {
		private final AdSession session;
		private final AdRequestHandler ad;
		private final AppEnvironment context;
		private final ShowPolicy policy;
		
		public AdCachedCallback(AppEnvironment context, ShowPolicy policy, AdRequestHandler ad, AdSession session) {
			this.session = session;
			this.ad = ad;
			this.context = context;
			this.policy = policy;
		}

		@Override
		public void onLoaded() {
			logger.debug("ad cached");
			// A new selector is built on each callback from the load's context and show policy.
			AdTypeSelector selector = new AdTypeSelector(context, policy);
			AdLoadTask adLoader = ad.getLoader();
			if (adLoader != null) {
				logger.debug("request " + adLoader);
				if (selector.selectType(ad.getPlacementType()) instanceof AdTypeSelector.ImmediateAdType) {
					logger.debug("session detected");
					final LoadedAd3 adResult = adLoader.consumeAd();
					logger.debug("adload: " + adResult);
					logger.debug("adloadclass: " + adResult.getClass());
					if (adResult instanceof LoadedAd) {
						callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {
								ad.onAdReady();
							}
						});
						final LoadedAd loadedAd = (LoadedAd) (adResult);
						session.logSuitable(loadedAd.getPlacementConfig().getIds(), ad.getPlacementType());
						
						session.logImpression(loadedAd.getPlacementConfig(),
								loadedAd.getAdType(),
								ad.getPlacementType(), 
								AppInfo.getAppVersion(), 
								AppInfo.getSdkVersion());

                        callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {
								ad.showAd(loadedAd);								
							}
						});
						
					} else if (adResult instanceof SkippedAdResult) {
						callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {

								ad.onAdSkipped(adResult);

							}
						});
						
					} else {
						callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {
								ad.onAdFailed();								
							}
						});
					}
				} else {
					logger.debug("session not detected");
					if (adLoader.hasAd()) {
						logger.debug("session ad is Loaded");
						callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {
								ad.onAdReady();								
							}
						});
						
					} else {
						logger.debug("session ad is not loaded");
						callbackThreads.execute(new Runnable() {
							
							@Override
							public void run() {
								ad.onAdFailed();
							}
						});
						
					}
				}
				session.pause(null);

			}

		}

	}


}
