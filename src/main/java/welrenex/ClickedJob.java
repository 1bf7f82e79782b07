/*
 * Holds the data of one clicked event: its time, sequence, launch and ad type codes, the pi and cv
 * values and the placement config it came from. All fields are set once in the constructor and
 * only read through getters.
 */
package welrenex;

import java.io.Serializable;

/**
 * Clicked event job. ClickedJobConverter turns it into an event, and ClickedConverter
 * maps it to and from JSON.
 */
public class ClickedJob extends Job implements
		Serializable {
	/**
	 * Fixed so that instances serialized earlier can still be read. Changing it or the field
	 * layout breaks reading them.
	 */
	private static final long serialVersionUID = 8362766522617210967L;
	private final PlacementConfig placementConfig;
	private final long time;
	private final int launchType;
	private final int sequence;
	private final int adType;
	private final int pi;
	private final String cv;

	/**
	 * The argument order differs from the field order: launchType comes before time and sequence,
	 * so callers must match it.
	 */
	public ClickedJob(PlacementConfig placementConfig,
                       int launchType, long time, int sequence, int adType, int pi, String cv) {
		this.pi = pi;
		this.cv = cv;
		this.sequence = sequence;
		this.placementConfig = placementConfig;
		this.time = time;
		this.adType = adType;
		this.launchType = launchType;
	}

	public int getPi() {
		return pi;
	}

	public String getCv() {
		return cv;
	}

	public int getLaunchType() {
		return launchType;
	}

	public int getAdType() {
		return adType;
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
