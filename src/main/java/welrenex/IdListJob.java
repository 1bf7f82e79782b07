/*
 * Holds one queued, serializable job: a list of integer ids plus launch type, timestamp and
 * sequence number. Every field is final and set once by the constructor. The getters return the
 * values unchanged, and the id list is stored as the same reference that was passed in, so later
 * changes to that list show through getIds.
 */
package welrenex;

import java.io.Serializable;
import java.util.List;

public class IdListJob extends Job implements
		Serializable {
	private static final long serialVersionUID = -2237687843845037813L;
	private final List<Integer> ids;
	private final long time;
	private final int launchType;
	private final int sequence;

	/**
	 * Launch type comes first and time second, unlike the other job constructors.
	 */
	public IdListJob(int launchType, long time,
                     int sequence, List<Integer> ids) {
		this.ids = ids;
		this.launchType = launchType;
		this.time = time;
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	public long getTime() {
		return time;
	}

	public int getLaunchType() {
		return launchType;
	}

	public List<Integer> getIds() {
		return ids;
	}
}
