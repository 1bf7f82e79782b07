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
public class InMobiAdFactory implements AdRequestFactoryProvider {
    private final static Logger logger = LoggerFactory.getLogger(InMobiAdFactory.class);
    private final TapjoyLoader provider;
    private final AppEnvironment threadPool;
    private final AdRequestSourceProvider  config;
    private final Context context;

    public InMobiAdFactory(AppEnvironment env, AdRequestSourceProvider config, ExecutorService pool) {
        this.threadPool = env;
        this.config = config;
        this.context = ((ContextProvider) env).getContext();
        provider = new TapjoyLoader(context, env, config);
    }

    /**
     * Only forwards the activity to TapjoyLoader.
     */
    public static void setActivity(Activity activity) {
        TapjoyLoader.setActivity(activity);
    }

    @Override
    public AdLoader getRequestFactory() {

        return provider;
    }
}
