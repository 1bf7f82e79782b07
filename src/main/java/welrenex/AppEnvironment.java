package welrenex;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Host services for the SDK: directories, device details, storage, scheduling and the ad load
 * paths.
 */
public interface AppEnvironment {

	File getDataDir();

	File getTempDir();

	String getPackageName();

	String getChannel();
	
	StorageHandle openStorage(File file);

	boolean isTablet();

	String getDeviceId();

	String getAppVersion();

	boolean isEnabled();

	boolean isActive();

	String getBrand();

	String getModel();

	String getManufacturer();

	String getOsVersion();

	String getLanguage();

	String getCountry();

	String getNetwork();

	String getCarrier();

	int[] getScreenSize();

	String getVersionName();

	String getRegion();

	/**
	 * The load methods take self as an explicit argument. loadAsync answers through resp, while
	 * the others return an AdComponent.
	 */
	void loadAsync(AppEnvironment self, Map<String, String> policy, AdClickListener listener, Callback2<Void, AdComponent> resp)throws AdError;
	
	AdComponent loadSync(AppEnvironment self, Map<String, String> policy, AdClickListener listener)throws AdError;

	boolean isDebug();

	String getToken();

	AdRequestFactoryProvider createWorker(int adSize, AdRequestSourceProvider src, ExecutorService executor);

	File getCacheFile(String string);

	void runOn(Runnable runnable, TaskExecutor scheduler);

	HashMap<String, String> getHeaders();

	TaskRunner getTaskRunner();

	void registerListener(BooleanCallback booleanCallback);

	void unregisterListener(BooleanCallback booleanCallback);

	TaskExecutor getScheduler();

	String getSessionId();

	String getUuid();

	AdComponent loadCached(AppEnvironment self, Map<String, String> policy,
			AdClickListener listener) throws AdError;

	/**
	 * Unlike the other load methods, loadFallback and loadDefault declare no AdError.
	 */
	AdComponent loadFallback(AppEnvironment self, Map<String, String> policy,
			AdClickListener listener);

	AdComponent loadDefault(AppEnvironment self, Map<String, String> policy,
			AdClickListener listener);

	AdComponent loadPreview(AppEnvironment self, Map<String, String> policyMap,
			AdClickListener sla) throws AdError;

	AdComponent loadStream(AppEnvironment self, Map<String, String> policyMap,
			AdClickListener adListener2) throws AdError;

}
