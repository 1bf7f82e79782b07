/*
 * Builds one AdMobLoader from the environment's context and returns that same loader from every
 * getRequestFactory call.
 */
package welrenex;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * Supplies one AdMobLoader. The environment must also be a ContextProvider.
 */
public class AdMobSource implements AdRequestFactoryProvider {
	private final AdMobLoader loader;

	public AdMobSource(AppEnvironment env, AdRequestSourceProvider config, ExecutorService pool) {
		loader = new AdMobLoader(((ContextProvider) env).getContext(), env, config);
	}

	/**
	 * Forwards to the static activity holder shared by every AdMobLoader.
	 */
	public static void setActivity(Activity activity) {
		AdMobLoader.setActivity(activity);
	}

	@Override
	public AdLoader getRequestFactory() {
		return loader;
	}
}
