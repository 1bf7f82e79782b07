/*
 * Reports network connectivity through the Callback2 interface: call asks the system
 * ConnectivityManager whether there is an active network and answers true when there is one; any
 * thrown error is logged and the check answers true.
 */
package welrenex;

import android.content.Context;
import android.net.ConnectivityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChecker implements Callback2<Boolean, Void>{
    private static final Logger LOG = LoggerFactory.getLogger(NetworkChecker.class);
    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public Boolean call(Void input) {
        try {
            return isNetworkConnected();
        } catch (Throwable e) {
            LOG.error("ERROR", e);
        }
        // Reached only when the lookup threw, so a failed check reads as connected instead of
        // disconnected.
        return true;
    }
}
