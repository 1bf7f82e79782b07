/*
 * Records a timed-out placement as a serializable queued job: placement config, timestamp,
 * sequence number, ad type id, priority and app version, with no ad source id. Fields are final
 * and set once by the constructor.
 */
package welrenex;

import java.io.Serializable;

public class TimeoutJob extends Job implements
		Serializable {
	private static final long serialVersionUID = 4182295053944077565L;
	private final PlacementConfig placementConfig;
	private final long time;
	private final int sequence;
	private final int adTypeId;
	private final String appVersion;
	private final int priority;

	/**
	 * Takes priority before app version, matching the order in the other placement jobs.
	 */
	public TimeoutJob(PlacementConfig placementConfig,
			long time, int sequence, int adTypeId, int priority, String appVersion) {
		this.priority = priority;
		this.appVersion = appVersion;
		this.sequence = sequence;
		this.placementConfig = placementConfig;
		this.time = time;
		this.adTypeId = adTypeId;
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
