/*
 * Records a request event as a serializable queued job holding only a timestamp, sequence number
 * and triggering event id. RequestJobConverter turns it into an event with a single entry.
 */
package welrenex;

import java.io.Serializable;

public class RequestJob extends Job implements Serializable {
	private static final long serialVersionUID = 5431486822367755843L;
	private final int adTriggeringEventId;
	private final long time;
	private final int sequence;

    public RequestJob(long time, int sequence, int adTriggeringEventId) {
        this.adTriggeringEventId = adTriggeringEventId;
        this.sequence = sequence;
        this.time = time;
    }
	
	public int getAdTriggeringEventId() {
		return adTriggeringEventId;
	}

	public long getTime() {
		return time;
	}

    public int getSequence() {
		return sequence;
	}
}
