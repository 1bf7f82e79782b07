/*
 * Interface through which the rest of the code reaches the host environment. It covers directories
 * and cache files, device, network and app details, storage, task scheduling, listener
 * registration, and a family of load methods. Each load method takes a policy map and an
 * AdClickListener and produces an AdComponent.
 */
package welrenex;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public interface AppEnvironment {

	File getDataDir();

	File getTempDir();

	String getIosVendorId();

	String getAndroidId();
	
	/**
	 * Opens storage for the given file and returns a StorageHandle.
	 */
	StorageHandle openStorage(File file);

	boolean isTablet();

	String getUserAgent();

	String getAppVersion();

	boolean isEnabled();

	boolean isNetworkConnected();

	String getModel();

	String getManufacturer();

	String getProduct();

	String getBrand();

	String getConnectionType();

	String getModelForEncoding();

	String getOsName();

	String getApiLevel();

	int[] getScreenSize();

	String getCarrier();

	String getPackageName();

	/**
	 * The load methods take self as an explicit argument. loadAsync answers through resp, while
	 * the others return an AdComponent.
	 */
	void loadAsync(AppEnvironment self, Map<String, String> policy, AdClickListener listener, Callback2<Void, AdComponent> resp)throws AdError;
	
	AdComponent loadSync(AppEnvironment self, Map<String, String> policy, AdClickListener listener)throws AdError;

	boolean isDebug();

	String getAppName();

	/**
	 * Builds an AdRequestFactoryProvider for the given source type, source provider and executor.
	 */
	AdRequestFactoryProvider createWorker(int sourceType, AdRequestSourceProvider src, ExecutorService executor);

	File getCacheFile(String string);

	/**
	 * Runs runnable by way of the given TaskExecutor.
	 */
	void runOn(Runnable runnable, TaskExecutor scheduler);

	HashMap<String, String> getGpsInfo();

	TaskRunner getTaskRunner();

	/**
	 * Registers a BooleanCallback; the matching unregisterListener takes the same callback to
	 * remove it.
	 */
	void registerListener(BooleanCallback booleanCallback);

	void unregisterListener(BooleanCallback booleanCallback);

	TaskExecutor getScheduler();

	String getImei();

	String getOsVersion();

	AdComponent loadVideo(AppEnvironment self, Map<String, String> policy,
			AdClickListener listener) throws AdError;

	/**
	 * Unlike the other load methods, loadFallback and loadHtml declare no AdError.
	 */
	AdComponent loadFallback(AppEnvironment self, Map<String, String> policy,
			AdClickListener listener);

	AdComponent loadHtml(AppEnvironment self, Map<String, String> policy,
			AdClickListener listener);

	AdComponent loadImage(AppEnvironment self, Map<String, String> policyMap,
			AdClickListener listener) throws AdError;

	AdComponent loadWebPage(AppEnvironment self, Map<String, String> policyMap,
			AdClickListener listener) throws AdError;

}
