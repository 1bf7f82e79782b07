/*
 * Builds one HighlanderProvider in the constructor from the environment, the event sink, the
 * executor and the app version name and code read from AppInfo. Every getRequestFactory call then
 * returns that same instance as the AdLoader.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdProviderImpl implements AdRequestFactoryProvider {
	private static final Logger log = LoggerFactory.getLogger(AdProviderImpl.class);

	private final AdRequestSourceProvider eventSink;
	private final AppEnvironment config;
	private final HighlanderProvider controller;

	public AdProviderImpl(AppEnvironment config,
			AdRequestSourceProvider eventSink, ExecutorService es) {
		this.config = config;
		this.eventSink = eventSink;
		// AppInfo is read only here, during construction, for the version values handed to the
		// provider.
		controller = new HighlanderProvider(config, eventSink,
				getAppVersionName(), getAppVersionCode(), es);
	}

	@Override
	public AdLoader getRequestFactory() {
		return controller;
	}

	public String getAppVersionName() {
		return AppInfo.getAppVersion();
	}

	public int getAppVersionCode() {
		return AppInfo.getSdkVersion();
	}

}
