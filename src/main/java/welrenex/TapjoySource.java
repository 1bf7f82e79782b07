/*
 * Wraps one TapjoyLoader, built at construction from the environment's Android Context and the
 * source config, and hands that same loader out as the request factory. The activity is set
 * statically on TapjoyLoader, so it applies to every instance.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AdLoader handed out here is a TapjoyLoader. The env must implement ContextProvider, or the
 * constructor throws ClassCastException.
 */
public class TapjoySource implements AdRequestFactoryProvider {
    private final static Logger logger = LoggerFactory.getLogger(TapjoySource.class);
    private final TapjoyLoader loader;
    private final AppEnvironment env;
    private final AdRequestSourceProvider  config;
    private final Context context;

    public TapjoySource(AppEnvironment env, AdRequestSourceProvider config, ExecutorService pool) {
        this.env = env;
        this.config = config;
        // The cast runs before the loader is built, so a failing env leaves no half-made source.
        this.context = ((ContextProvider) env).getContext();
        loader = new TapjoyLoader(context, env, config);
    }

    /**
     * Only forwards the activity to TapjoyLoader.
     */
    public static void setActivity(Activity activity) {
        TapjoyLoader.setActivity(activity);
    }

    @Override
    public AdLoader getRequestFactory() {

        // The same loader instance is returned on every call.
        return loader;
    }
}
