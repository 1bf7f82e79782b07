/*
 * Immutable request settings that add an app id, placement id, timeout, name and format to the id,
 * priority, scenario and bundle handed up to GeneralRequest.
 */
package welrenex;

public class ExtendedAdConfig extends GeneralRequest {
    private final String appId;
    private final String placementId;
    private final int timeout;
    private final String name;
    private final String format;

    /**
     * The second argument is the id passed to GeneralRequest, separate from placementId; every
     * value is stored as given, with no range or null check.
     */
    public ExtendedAdConfig(String appId, String id, int priority, String scenario, String bundle, String placementId, int timeout, String name, String format) {
        super(id, priority, scenario, bundle);
        this.appId=appId;
        this.placementId=placementId;
        this.timeout=timeout;
        this.name=name;
        this.format=format;
    }

    public String getFormat() { return format; }

    public String getAppId() {
        return appId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getName() {
        return name;
    }
}
