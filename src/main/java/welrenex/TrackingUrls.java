/*
 * Gathers impression and click tracking URLs from an extracted slot map into two lists, reading
 * fixed slot names in a fixed order so that list order follows slot order.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingUrls {

    private static final Logger log = LoggerFactory.getLogger(TrackingUrls.class);

    private List<String> impressionUrls = new ArrayList<String>();
    private List<String> clickUrls = new ArrayList<String>();

    public TrackingUrls(final Map<String, String> extractedSlots) {
        collectUrls(extractedSlots, "IMP_URL", impressionUrls);
        collectUrls(extractedSlots, "IMP_URL2", impressionUrls);
        collectUrls(extractedSlots, "IMP_URL3", impressionUrls);
        collectUrls(extractedSlots, "IMP_URL4", impressionUrls);
        collectUrls(extractedSlots, "IMPRESSION_URLS", impressionUrls);

        collectUrls(extractedSlots, "CLICK_URL", clickUrls);
        collectUrls(extractedSlots, "CLICK_URL2", clickUrls);
        collectUrls(extractedSlots, "CLICK_URL3", clickUrls);
        collectUrls(extractedSlots, "CLICK_URL4", clickUrls);
    }

    /**
     * Returns the live list, so changes made by the caller show here.
     */
    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public void collectUrls(final Map<String, String> extractedSlots, final String urlId, final List<String> urlList) {
        final String trackUrl = extractedSlots.get(urlId);
        log.debug("trackUrl = " + trackUrl);
        if (trackUrl != null) {
            if (trackUrl.contains("__DELIMITER__")) {
                final String splitString = "__DELIMITER__";
                final String[] urls = trackUrl.split(splitString);
                if (urls.length > 0) {
                    for (final String url : urls) {
                        log.debug("tracking urls size = " + urls.length + ", url = " + url);
                        urlList.add(url.replaceAll("\\\\", ""));
                    }
                }
            } else {
                urlList.add(trackUrl.replaceAll("\\\\", ""));
            }
        }
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }
}
