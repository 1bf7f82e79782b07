/*
 * Once ExampleActivity has stored the AdZone server's host:port, getResources returns a wrapper
 * over the same assets, metrics and configuration that answers R.string.adZoneHost with it; before
 * that, the plain resources are returned.
 */
package example;

import android.app.Application;
import android.content.res.Resources;

import com.renriria.sdk.R;

/**
 * The example app's Application. Like an app that overrides AdZone's adZoneHost in its own
 * resources, its resources give the host (host:port) of the AdZone ad server that the example runs.
 */
public class ExampleApp extends Application {
    String adZoneHost;
    private Resources resources;

    @Override
    public Resources getResources() {
        Resources base = super.getResources();
        if (adZoneHost == null) {
            return base;
        }
        // The wrapper is built once, but its getString reads adZoneHost on every call, so later
        // changes still show through.
        if (resources == null) {
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.adZoneHost ? adZoneHost : super.getString(id);
                }
            };
        }
        return resources;
    }
}
