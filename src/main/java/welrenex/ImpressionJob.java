/*
 * Records one impression as a serializable queued job: placement config, triggering event id,
 * timestamp, sequence number, ad type id, priority, app version and ad source id. All fields are
 * final and set once by the constructor, so the job's own state never changes after creation.
 * ImpressionJobConverter reads these getters to build the event sent by LogImpressionRunner.
 */
package welrenex;

import java.io.Serializable;

public class ImpressionJob extends Job  implements
		Serializable {
	private static final long serialVersionUID = 8188010184547701963L;
	private final PlacementConfig placementConfig;
	private final int adTriggeringEventId;
	private final long time;
	private final int sequence;
	private final int adTypeId;
    private final String adSourceId;
    private final int priority;
    private final String appVersion;

    /**
     * Argument order differs from field order. Priority comes before the app version, and
     * adSourceId comes last.
     */
    public ImpressionJob(PlacementConfig placementConfig,
                         int adTriggeringEventId, long time, int sequence, int adTypeId, int priority, String appVersion, String adSourceId) {
        // Assignment order has no effect; each field is written exactly once.
        this.adSourceId = adSourceId;
        this.priority = priority;
        this.appVersion = appVersion;
		this.sequence = sequence;
        this.placementConfig = placementConfig;
        this.time = time;
        this.adTypeId = adTypeId;
        this.adTriggeringEventId = adTriggeringEventId;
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

	public int getAdTriggeringEventId() {
		return adTriggeringEventId;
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
