/*
 * Turns an ImpressionJob into an EventBatch event. It formats the job time as a UTC timestamp,
 * adds five named entries taken from the job and its placement config, and builds the event with
 * the fixed code 18.
 */
package welrenex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welrenex.EventBatch.Entry;
import welrenex.EventBatch.Event;

public class ImpressionJobConverter implements JobFactory<ImpressionJob> {
    private final static Logger log = LoggerFactory.getLogger(ImpressionJobConverter.class);
    /**
     * Each converter has its own formatters, set to UTC by its constructor.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public ImpressionJobConverter() {
        // SimpleDateFormat uses the JVM's default zone unless told otherwise, and the literal "Z"
        // appended in buildRequest only holds when both formatters are in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns 2 for every placement type, both listed and unlisted; a null argument throws
     * NullPointerException from the enum switch.
     */
    public static int eventCode(PlacementType adType) {
        switch (adType) {
            case AFTER_EXIT_HOME: {
                return 2;
            }
            case AFTER_EXIT_BACK: {
                return 2;
            }
        }
        return 2;
    }

    @Override
    public Event buildRequest(ImpressionJob arg0) {
        log.info("logevent Starting impression job");
        Date date = new Date(arg0.getTime());
        // Example: a job time of 0 ms gives "1970-01-01" + "T" + "00:00:00" + "Z", so
        // "1970-01-01T00:00:00Z".
        String startTime = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        List<Entry> ents = new ArrayList<Entry>();
        ents.add(new Entry("PartnerAdSourceId", String.valueOf(arg0.getPlacementConfig().getSlot())));
        ents.add(new Entry("AdTriggeringEventId", String.valueOf(arg0.getAdTriggeringEventId())));
        ents.add(new Entry("AdTypeId", String.valueOf(arg0.getAdTypeId())));
        // String.valueOf turns a null ad source id into the text "null" rather than failing.
        ents.add(new Entry("AdSourceId", String.valueOf(arg0.getAdSourceId())));
        ents.add(new Entry("AdTypePriorityList", StringUtils.join(arg0
                .getPlacementConfig().getIds(), ",")));
        // Code 18 separates impressions from the codes 1, 19 and 20 used by the request, timeout
        // and retrieved converters.
        Event result = new Event(ents, arg0.getSequence(), startTime, 18,
                arg0.getAppVersion(), arg0.getPriority());
        log.info("logevent made impression event " + result);
        return result;
    }

}
