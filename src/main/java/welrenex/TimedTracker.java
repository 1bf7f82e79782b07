/*
 * Pairs a tracking URL with a playback time so a list of them can be sorted into firing order.
 */
package welrenex;

/**
 * A VAST tracking URL fired once playback reaches a time in milliseconds; sorts by that time.
 */
public class TimedTracker implements Comparable<TimedTracker> {
	final String url;
	final int millis;

	public TimedTracker(String url, int millis) {
		this.url = url;
		this.millis = millis;
	}

	@Override
	public int compareTo(TimedTracker other) {
		// Ascending by millis, so sorting puts the earliest tracker first.
		return Integer.compare(millis, other.millis);
	}
}
