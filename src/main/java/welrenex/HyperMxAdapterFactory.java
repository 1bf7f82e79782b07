package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperMxAdapterFactory implements AdRequestFactoryProvider {

	private static final Logger LOG = LoggerFactory.getLogger(HyperMxAdapterFactory.class);
	private final AppEnvironment adProvider;
	private final AdRequestSourceProvider config;
	private final Context context;
	private final InMobiAdNetwork sessionManager;

	/**
	 * adProvider must also be a ContextProvider, otherwise the cast throws.
	 */
	public HyperMxAdapterFactory(AppEnvironment adProvider, AdRequestSourceProvider config, ExecutorService exec) {
		this.adProvider = adProvider;
		this.config = config;
		this.context = ((ContextProvider) adProvider).getContext();
		this.sessionManager = new InMobiAdNetwork(this.context, adProvider, config);
	}

	/**
	 * Static, so it can be called before any factory exists.
	 */
	public static void setActivity(Activity activity) {
		InMobiAdNetwork.setActivity(activity);
	}

	/**
	 * Returns the same instance on every call.
	 */
	@Override
	public AdLoader getRequestFactory() {
		return sessionManager;
	}
}
