/*
 * Builds one VungleLoader from the app environment's context and returns that same loader from
 * every getRequestFactory call. The static setActivity forwards to VungleLoader.setActivity, so
 * the activity reaches every registered VungleAdHolder.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VungleSource implements AdRequestFactoryProvider {
    private final Context context;
    private final AppEnvironment adContext;
    private final VungleLoader loader;
    private final AdRequestSourceProvider config;
    private static final Logger log = LoggerFactory.getLogger(VungleSource.class);

    public VungleSource(AppEnvironment adContext, AdRequestSourceProvider config, ExecutorService pool) {
        this.adContext = adContext;
        this.config = config;
        // adContext must also implement ContextProvider, or this cast throws ClassCastException.
        context = ((ContextProvider) adContext).getContext();
        loader = new VungleLoader(context, adContext, config);

    }

    public static void setActivity(Activity activity) {
        VungleLoader.setActivity(activity);
    }

    @Override
    public AdLoader getRequestFactory() {
        return loader;
    }

}
