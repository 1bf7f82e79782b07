/*
 * Holds one client config as read-only values: the set of placement configs, the config version,
 * whether ads and rich media are enabled, the daily ad limit, an interval, whether events are
 * disabled, the device id, and the assets and homescreens strings. Everything is set in the
 * constructor and exposed by getters. The set is kept as passed, so changes the caller makes to it
 * show through getPlacementConfigs.
 */
package welrenex;

import java.io.Serializable;
import java.util.Set;

/**
 * The client config that GET_CLIENT_CONFIG answers: placements and client settings.
 */
public class ClientConfig implements Serializable {

    /**
     * Fixed at 1, so Java serialization accepts earlier serialized forms only while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private final Set<PlacementConfig> placementConfigs;
    private final String configVersion;
    private final boolean adsEnabled;
    private final int adsPerDay;
    private final String deviceId;
    private final int interval;
    private final boolean eventsDisabled;
    private final String assets;
    private final String homescreens;
    private final boolean richMediaEnabled;

    public ClientConfig(Set<PlacementConfig> placementConfigs, String configVersion, boolean adsEnabled,
                         int adsPerDay, String deviceId, int interval, boolean eventsDisabled, String assets,
                         String homescreens, boolean richMediaEnabled) {
        this.placementConfigs = placementConfigs;
        this.configVersion = configVersion;
        this.adsEnabled = adsEnabled;
        this.adsPerDay = adsPerDay;
        this.deviceId = deviceId;
        this.interval = interval;
        this.eventsDisabled = eventsDisabled;
        this.assets = assets;
        this.homescreens = homescreens;
        this.richMediaEnabled = richMediaEnabled;
    }

    public Set<PlacementConfig> getPlacementConfigs() {
        return placementConfigs;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public int getAdsPerDay() {
        return adsPerDay;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isEventsDisabled() {
        return eventsDisabled;
    }

    public String getAssets() {
        return assets;
    }

    public String getHomescreens() {
        return homescreens;
    }

    public boolean isRichMediaEnabled() {
        return richMediaEnabled;
    }
}
