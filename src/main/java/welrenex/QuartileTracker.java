/*
 * Holds a tracking URL with its fraction of playback; compareTo orders trackers by that fraction,
 * so sorting them gives the order in which they fire.
 */
package welrenex;

/**
 * A VAST tracking URL fired at a fraction of the video's duration; sorts by that fraction.
 */
public class QuartileTracker implements Comparable<QuartileTracker> {
	final String url;
	final float fraction;

	public QuartileTracker(String url, float fraction) {
		this.url = url;
		this.fraction = fraction;
	}

	@Override
	public int compareTo(QuartileTracker other) {
		return Float.compare(fraction, other.fraction);
	}
}
