/*
 * Adapts the Avocarrot network to AdRequestFactoryProvider. The constructor takes the Context from
 * the environment and builds a single AvocarrotAdLoader, which getRequestFactory returns on every
 * call. setActivity works without any instance.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies one AvocarrotAdLoader. The environment must also be a ContextProvider, or construction
 * throws ClassCastException.
 */
public class AvocarrotSource implements AdRequestFactoryProvider{
	
	private static final Logger log = LoggerFactory.getLogger(AvocarrotSource.class);
	private final AppEnvironment env;
	private final AdRequestSourceProvider adRuntime;
	private final AvocarrotAdLoader loader;
	private final Context context;
	

	
	public AvocarrotSource(AppEnvironment env,
			AdRequestSourceProvider adRuntime,
			ExecutorService executorService) {
		this.env = env;
		this.adRuntime = adRuntime;
		// The cast runs before the loader is built, so a failing cast leaves no half-built
		// adapter.
		this.context = ((ContextProvider) env).getContext();
		this.loader = new AvocarrotAdLoader(context, env, adRuntime);
	}



	/**
	 * Static, so it reaches every session registered with AvocarrotAdLoader, not just this
	 * adapter's loader.
	 */
	public static void setActivity(Activity activity) {
		AvocarrotAdLoader.setActivity(activity);
	}



	@Override
	public AdLoader getRequestFactory() {
		// The same loader every call, so its state is shared by every request made through this
		// adapter.
		return loader;
	}
}
