/*
 * Builds one HyperMxAdapter at construction from the environment's Android context and the ad
 * runtime, and hands that same loader out on every getRequestFactory call.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies one HyperMxAdapter. The environment must also be a ContextProvider, or construction
 * throws ClassCastException.
 */
public class HyperMxSource implements AdRequestFactoryProvider{
	
	private static final Logger log = LoggerFactory.getLogger(HyperMxSource.class);
	private final AppEnvironment env;
	private final AdRequestSourceProvider adRuntime;
	private final HyperMxAdapter loader;
	private final Context context;
	

	
	public HyperMxSource(AppEnvironment env,
			AdRequestSourceProvider adRuntime,
			ExecutorService executorService) {
		this.env = env;
		this.adRuntime = adRuntime;
		// The cast happens before the adapter is built, so a wrong environment type fails before
		// anything else is made.
		this.context = ((ContextProvider) env).getContext();
		this.loader = new HyperMxAdapter(context, env, adRuntime);
	}



	/**
	 * Static, so it forwards to HyperMxAdapter's shared state rather than to this instance's
	 * loader.
	 */
	public static void setActivity(Activity activity) {
		HyperMxAdapter.setActivity(activity);
	}


	@Override
	public AdLoader getRequestFactory() {
		// Every caller gets the same adapter and so shares its state.
		return loader;
	}
}
