/*
 * Parses one inline VAST 2.0 ad and checks how VastParser groups what it finds. Quartile events
 * and percentage progress offsets become fraction trackers sorted by fraction, while start and
 * time offsets become millisecond trackers sorted by time. Complete URLs are kept apart from both.
 * A second test reads the impression, click and media file data from the same document.
 */
package welrenex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * The Tracking elements are deliberately out of order, so the expected lists can only match if
     * the parser sorts them.
     */
    private static final String VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"><Ad><InLine>"
            + "<Impression><![CDATA[http://t/imp]]></Impression><MP_TRACKING_URL>http://t/mp</MP_TRACKING_URL>"
            + "<Creatives><Creative><Linear><TrackingEvents>"
            + "<Tracking event=\"thirdQuartile\">http://t/q3</Tracking>"
            + "<Tracking event=\"progress\" offset=\"10%\">http://t/p10</Tracking>"
            + "<Tracking event=\"firstQuartile\">http://t/q1</Tracking>"
            + "<Tracking event=\"midpoint\">http://t/mid</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:01.500\">http://t/t1500</Tracking>"
            + "<Tracking event=\"start\">http://t/start</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:05\">http://t/t5000</Tracking>"
            + "<Tracking event=\"complete\">http://t/done</Tracking>"
            + "</TrackingEvents><VideoClicks><ClickThrough><![CDATA[http://t/land]]></ClickThrough>"
            + "<ClickTracking>http://t/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"32\" height=\"24\"><![CDATA[http://t/v.mp4]]></MediaFile></MediaFiles>"
            + "</Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Test
    public void trackersAreSortedByFractionAndTime() throws Exception {
        VastParser parser = new VastParser();
        parser.parse(VAST);

        List<String> quartiles = new ArrayList<String>();
        for (QuartileTracker tracker : parser.getQuartileTrackers()) {
            quartiles.add(tracker.url + "@" + tracker.fraction);
        }
        // thirdQuartile comes first in the XML but last here. The "10%" progress offset becomes
        // 0.1 and sorts ahead of the quartiles at 0.25, 0.5 and 0.75.
        assertEquals(Arrays.asList("http://t/p10@0.1", "http://t/q1@0.25", "http://t/mid@0.5", "http://t/q3@0.75"), quartiles);

        List<String> timed = new ArrayList<String>();
        for (TimedTracker tracker : parser.getTimedTrackers()) {
            timed.add(tracker.url + "@" + tracker.millis);
        }
        // "00:00:01.500" becomes 1500 ms and "00:00:05" becomes 5000 ms. The start event sits at
        // 2000 ms, between them.
        assertEquals(Arrays.asList("http://t/t1500@1500", "http://t/start@2000", "http://t/t5000@5000"), timed);
        assertEquals(Arrays.asList("http://t/done"), parser.getCompleteUrls());
    }

    @Test
    public void impressionsClicksAndMediaAreRead() throws Exception {
        VastParser parser = new VastParser();
        parser.parse(VAST);

        // CDATA is unwrapped, and MP_TRACKING_URL is counted as an impression URL after the
        // Impression element.
        assertEquals(Arrays.asList("http://t/imp", "http://t/mp"), parser.getImpressionUrls());
        assertEquals("http://t/land", parser.getClickThroughUrl());
        assertEquals(Arrays.asList("http://t/click"), parser.getClickTrackingUrls());
        VastParser.MediaFile media = parser.getMediaFiles().get(0);
        assertEquals("http://t/v.mp4", media.getUrl());
        // The width attribute comes back as an Integer, 32, not as the string.
        assertEquals(Integer.valueOf(32), media.getWidth());
        assertEquals("video/mp4", media.getType());
    }
}
