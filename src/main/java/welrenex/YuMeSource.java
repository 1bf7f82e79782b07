/*
 * Builds one YuMeAdProvider from the app environment's context and returns it as the loader from
 * every getRequestFactory call; the static setActivity logs the call and forwards the activity to
 * YuMeAdProvider.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuMeSource implements AdRequestFactoryProvider {
    private final YuMeAdProvider adProvider;
    private final Context context;
    private final AppEnvironment adContext;
    private final AdRequestSourceProvider config;

    private static final Logger log = LoggerFactory.getLogger(YuMeSource.class);

    public YuMeSource(final AppEnvironment adContext, AdRequestSourceProvider config, ExecutorService pool) {
        this.adContext = adContext;
        this.config = config;
        // adContext must also implement ContextProvider, or this cast throws ClassCastException.
        context = ((ContextProvider) adContext).getContext();
        adProvider = new YuMeAdProvider(context, adContext, config);

    }

    public static void setActivity(Activity activity) {
        log.debug("YuMe setActivity");
        YuMeAdProvider.setActivity(activity);
    }

    @Override
    public AdLoader getRequestFactory() {
        return adProvider;
    }
}
