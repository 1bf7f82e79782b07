/*
 * Adapts InMobiAdNetwork to AdRequestFactoryProvider. The constructor takes the Android context
 * from the environment and builds one network loader, which getRequestFactory hands out. The
 * activity reaches the network through a static call, so every instance shares it.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMobiSource implements AdRequestFactoryProvider {

	private static final Logger LOG = LoggerFactory.getLogger(InMobiSource.class);
	private final AppEnvironment env;
	private final AdRequestSourceProvider config;
	private final Context context;
	private final InMobiAdNetwork loader;

	/**
	 * env must also be a ContextProvider, otherwise the cast throws.
	 */
	public InMobiSource(AppEnvironment env, AdRequestSourceProvider config, ExecutorService exec) {
		this.env = env;
		this.config = config;
		// The context is read once here and kept for the source's whole lifetime.
		this.context = ((ContextProvider) env).getContext();
		this.loader = new InMobiAdNetwork(this.context, env, config);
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
		return loader;
	}
}
