/*
 * Parses a VAST XML response once into a DOM tree, then answers queries about tracking URLs, media
 * files and companion ads by searching that tree through XmlUtils. parse must be called first,
 * because every getter reads the document it sets, and a later parse replaces the tree for all of
 * them. Time and percent tracking offsets become sorted tracker lists. MediaFile and CompanionAd
 * each wrap a single node and read its attributes and text only when asked.
 */
package welrenex;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VastParser {

    /**
     * Matches hh:mm:ss with an optional three-digit fraction, as in 00:01:30.500;
     * parseOffsetMillis depends on the two colons.
     */
    private static Pattern timePattern = Pattern.compile("\\d{2}:\\d{2}:\\d{2}(.\\d{3})?");
    /**
     * Accepts a one- or two-digit number or exactly 100, followed by %, which covers 0% to 100%;
     * 150% or 5.5% are rejected.
     */
    private static Pattern percentPattern = Pattern.compile("((\\d{1,2})|(100))%");

    private Document document;

    public void parse(String input) throws IOException, ParserConfigurationException, SAXException {
    	// The synthetic root lets several top-level VAST elements form one well-formed document.
    	// The first <?...?> declaration is removed because a declaration may not appear inside an
    	// element.
    	String xmlData = "<MPMoVideoXMLDocRoot>" + input.replaceFirst("<\\?.*\\?>", "") + "</MPMoVideoXMLDocRoot>";
    	
    	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    	// Coalescing merges CDATA into the surrounding text, so XmlUtils.getTextContent, which
    	// reads only the first child node, sees the whole value.
    	builderFactory.setCoalescing(true);
    	try {
    		// Rejecting DOCTYPE declarations keeps entity definitions out of the parse. A parser
    		// without this feature throws here, and parsing carries on without it.
    		builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	} catch (ParserConfigurationException e) {
    		// parser does not support this feature
    	}
    	DocumentBuilder builder = builderFactory.newDocumentBuilder();
    	// If parsing throws, the assignment never happens and the previous document stays in
    	// place.
    	document = builder.parse(new InputSource(new StringReader(xmlData)));
    }

	

    /**
     * Returns the first VASTAdTagURI that has text, or null when there is none.
     */
    String getAdTagUri() {
        List<String> vastAdTagURIs = XmlUtils.getTagValues(document, "VASTAdTagURI");
        return vastAdTagURIs.size() > 0 ? vastAdTagURIs.get(0) : null;
    }

    List<String> getImpressionUrls() {
        List<String> impressionUrls = XmlUtils.getTagValues(document, "Impression");
        // Impression URLs come first, then any MP_TRACKING_URL values, each group in document
        // order.
        impressionUrls.addAll(XmlUtils.getTagValues(document, "MP_TRACKING_URL"));

        return impressionUrls;
    }

    List<QuartileTracker> getQuartileTrackers() {
        List<QuartileTracker> quartileTrackers = new ArrayList<QuartileTracker>();
        // Named quartile events map to fixed fractions of playback; the progress events below add
        // any percentage.
        addEvents(quartileTrackers, getTrackingUrls("firstQuartile"), 0.25f);
        addEvents(quartileTrackers, getTrackingUrls("midpoint"), 0.5f);
        addEvents(quartileTrackers, getTrackingUrls("thirdQuartile"), 0.75f);

        List<Node> progressNodes = XmlUtils.getTagNodes(document, "Tracking",
                "event", "progress");
        for (Node progressNode : progressNodes) {
            String offsetText = XmlUtils.getAttribute(progressNode,
                    "offset").trim();

            // Only percent offsets are handled here, and time offsets are left to
            // getTimedTrackers. For example, 30% becomes 30 / 100 = 0.3.
            if (isPercentOffset(offsetText)) {
                String urlText = XmlUtils.getTextContent(progressNode).trim();
                try {
                    String percentText = offsetText.replace("%", "");
                    float offset = Float.parseFloat(percentText) / 100f;
                    quartileTrackers.add(new QuartileTracker(urlText, offset));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sorting uses QuartileTracker's own ordering, which places the progress trackers among
        // the fixed quartiles.
        Collections.sort(quartileTrackers);
        return quartileTrackers;
    }

    // start trackers at 2000 ms plus progress trackers with a timecode offset, sorted
    List<TimedTracker> getTimedTrackers() {
        List<TimedTracker> trackers = new ArrayList<TimedTracker>();
        
        for (String startUrl : getTrackingUrls("start")) {
            trackers.add(new TimedTracker(startUrl, 2000));
        }
        
        List<Node> progressNodes = XmlUtils.getTagNodes(document, "Tracking",
                "event", "progress");
        for (Node progressNode : progressNodes) {
            String offsetText = XmlUtils.getAttribute(progressNode, "offset").trim();

            // Only time offsets are handled here; for example, 00:00:10 gives 10000 ms.
            if (isTimeOffset(offsetText)) {
                String urlText = XmlUtils.getTextContent(progressNode).trim();
                try {
                    // Null means the timecode did not split into three parts. Malformed numbers
                    // throw, and that node is skipped after its stack trace is printed.
                    Integer offset = parseOffsetMillis(offsetText);
                    if (offset != null) {
                        trackers.add(new TimedTracker(urlText, offset));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        Collections.sort(trackers);
        return trackers;
    }

    List<String> getCompleteUrls() {
        return getTrackingUrls("complete");
    }

    List<String> getCloseUrls() {
        return getTrackingUrls("close");
    }

    /**
     * Returns the first ClickThrough text or null; any later ClickThrough elements are ignored.
     */
    public String getClickThroughUrl() {
        List<String> urls = XmlUtils.getTagValues(document, "ClickThrough");
        return urls.size() > 0 ? urls.get(0) : null;
    }

    List<String> getClickTrackingUrls() {
        return XmlUtils.getTagValues(document, "ClickTracking");
    }

    List<MediaFile> getMediaFiles() {
        // Searches the whole document, so MediaFile elements from every ad under the wrapper root
        // come back together. document is read directly here, so parse must already have run.
        NodeList nodes = document.getElementsByTagName("MediaFile");
        List<MediaFile> mediaFiles = new ArrayList<MediaFile>(nodes.getLength());

        for (int i = 0; i < nodes.getLength(); i++) {
            mediaFiles.add(new MediaFile(nodes.item(i)));
        }

        return mediaFiles;
    }

    List<CompanionAd> getCompanions() {
        NodeList nodes = document.getElementsByTagName("Companion");
        List<CompanionAd> companions = new ArrayList<CompanionAd>(nodes.getLength());

        for (int i = 0; i < nodes.getLength(); i++) {
            companions.add(new CompanionAd(nodes.item(i)));
        }

        return companions;
    }

    private void addEvents(List<QuartileTracker> quartileTrackers, List<String> urls, float offset) {
        for (String url : urls) {
            quartileTrackers.add(new QuartileTracker(url, offset));
        }
    }

    /**
     * Returns the trimmed text of every Tracking element whose event attribute equals the given
     * name, with empty elements dropped.
     */
    private List<String> getTrackingUrls(String trackingEvent) {
        return XmlUtils.getFilteredTagValues(document, "Tracking",
                "event", trackingEvent);
    }

    private boolean isPercentOffset(String offsetText) {
        return !TextUtils.isEmpty(offsetText) && percentPattern.matcher(offsetText).matches();
    }

    private boolean isTimeOffset(String offsetText) {
        return !TextUtils.isEmpty(offsetText) && timePattern.matcher(offsetText).matches();
    }

    /**
     * Converts hh:mm:ss[.fff] to milliseconds: 01:02:03.500 gives 3600000 + 120000 + 3500 =
     * 3723500. Seconds go through a float so the fraction survives, then it is truncated to whole
     * milliseconds.
     */
    private Integer parseOffsetMillis(String timecode) {
        String[] times = timecode.split(":");
        if (times.length != 3) {
            return null;
        } else {
            return Integer.parseInt(times[0]) * 60 * 60 * 1000
                    + Integer.parseInt(times[1]) * 60 * 1000
                    + (int) (Float.parseFloat(times[2]) * 1000f);
        }
    }

    /**
     * Wraps one Companion element. Each getter re-reads the node and returns null when the child
     * or attribute it needs is absent.
     */
    class CompanionAd {

        private final Node node;

        CompanionAd(Node node) {
            if (node == null) {
                throw new IllegalArgumentException("Companion node cannot be null");
            }
            this.node = node;
        }

        Integer getWidth() {
            return XmlUtils.getIntAttribute(node, "width");
        }

        Integer getHeight() {
            return XmlUtils.getIntAttribute(node, "height");
        }

        /**
         * When StaticResource is missing, getChild returns null and so does this getter.
         */
        String getCreativeType() {
            Node staticResourceNode = XmlUtils.getChild(node, "StaticResource");
            return XmlUtils.getAttribute(staticResourceNode, "creativeType");
        }

        String getStaticResourceUrl() {
            Node staticResourceNode = XmlUtils.getChild(node, "StaticResource");
            return XmlUtils.getTextContent(staticResourceNode);
        }

        String getCompanionClickThroughUrl() {
            Node companionClickThroughNode = XmlUtils.getChild(node, "CompanionClickThrough");
            return XmlUtils.getTextContent(companionClickThroughNode);
        }

        /**
         * Only direct Tracking children of TrackingEvents with event creativeView count. An empty
         * list, never null, comes back when there are none.
         */
        List<String> getCreativeViewUrls() {
            List<String> trackers = new ArrayList<String>();
            Node trackingEventsNode = XmlUtils.getChild(node, "TrackingEvents");
            if (trackingEventsNode != null) {
                List<Node> trackingNodes = XmlUtils.getChildren(trackingEventsNode, "Tracking",
                        "event", Arrays.asList ("creativeView"));
                for (Node trackingNode : trackingNodes) {
                    if (trackingNode.getFirstChild() != null) {
                        trackers.add(trackingNode.getFirstChild().getNodeValue().trim());
                    }
                }
            }

            return trackers;
        }
    }

    /**
     * Wraps one MediaFile element. Width and height are null when absent or not whole numbers, and
     * getUrl returns the trimmed text.
     */
    class MediaFile {

        private final Node node;

        MediaFile(Node node) {
            if (node == null) {
                throw new IllegalArgumentException("Media node cannot be null");
            }
            this.node = node;
        }

        Integer getWidth() {
            return XmlUtils.getIntAttribute(node, "width");
        }

        Integer getHeight() {
            return XmlUtils.getIntAttribute(node, "height");
        }

        String getType() {
            return XmlUtils.getAttribute(node, "type");
        }

        String getUrl() {
            return XmlUtils.getTextContent(node);
        }
    }
}
