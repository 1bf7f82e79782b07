/*
 * Records a retrieved ad as a serializable queued job: placement config, timestamp, sequence
 * number, ad type id, priority, app version and ad source id. All fields are final and set once,
 * and RetrievedJobConverter reads them through the getters to build an event.
 */
package welrenex;

import java.io.Serializable;

public class RetrievedJob extends Job implements
		Serializable {
	private static final long serialVersionUID = 3586287403391411082L;
	private final PlacementConfig placementConfig;
	private final long time;
	private final int sequence;
	private final int adTypeId;
	private final String appVersion;
	private final String adSourceId;
	private final int priority;

    /**
     * Priority comes before app version and ad source id comes last, the same order as
     * ImpressionJob without the triggering event id.
     */
    public RetrievedJob(PlacementConfig placementConfig,
                        long time, int sequence, int adTypeId, int priority, String appVersion, String adSourceId) {
        this.adSourceId = adSourceId;
        this.priority = priority;
        this.appVersion = appVersion;
		this.sequence = sequence;
        this.placementConfig = placementConfig;
        this.time = time;
        this.adTypeId = adTypeId;
    }
	
	public String getAdSourceId() {
		return adSourceId;
	}

	public int getPriority() {
		return priority;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public int getAdTypeId() {
		return adTypeId;
	}

	public long getTime() {
		return time;
	}

    public PlacementConfig getPlacementConfig() {
        return placementConfig;
    }

    public int getSequence() {
		return sequence;
	}
}
