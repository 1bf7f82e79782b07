/*
 * Turns a ClickedJob into an EventBatch.Event with event type 29, carrying four entries: the
 * placement slot, launch type, ad type and comma-joined placement ids. The job's millisecond time
 * is rendered as a UTC date and time string through two static SimpleDateFormat instances. The
 * job's sequence, cv and pi pass through unchanged.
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

/**
 * Builds the CLICKED event of a ClickedJob from its time, slot, ids and type codes.
 */
public class ClickedJobConverter implements JobFactory<ClickedJob>{

    private static final Logger LOG = LoggerFactory.getLogger(ClickedJobConverter.class);
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * Each instance sets UTC on the shared static formats, so correct formatting depends on at
     * least one instance having been built.
     */
    public ClickedJobConverter() {
        DATE_FORMAT.setTimeZone((TimeZone.getTimeZone("UTC")));
        TIME_FORMAT.setTimeZone((TimeZone.getTimeZone("UTC")));
    }


    @Override
    public EventBatch.Event buildRequest(ClickedJob job) {
        LOG.info("Starting clicked job");
        long timeStamp = job.getTime();
        final Date hitTime = new Date(timeStamp);
        // Formats an ISO 8601 UTC timestamp without milliseconds, e.g. time 0 becomes
        // "1970-01-01T00:00:00Z".
        final String formattedTime = DATE_FORMAT.format(hitTime) + "T"+ TIME_FORMAT.format(hitTime) + "Z";
        final List<EventBatch.Entry> params = new ArrayList<>();
        // Both this entry and AdTypePriorityList read the placement config, so a job without one
        // fails here with NullPointerException.
        EventBatch.Entry partnerAdSourceId = new EventBatch.Entry("PartnerAdSourceId", String.valueOf(job.getPlacementConfig().getSlot()));
        EventBatch.Entry adTriggeringEventId= new EventBatch.Entry("AdTriggeringEventId", String.valueOf(job.getLaunchType()));
        EventBatch.Entry adTypeId = new EventBatch.Entry("AdTypeId", String.valueOf(job.getAdType()));
        // Ids are joined with commas in list order, e.g. [3, 1, 2] becomes "3,1,2".
        EventBatch.Entry adTypePriority = new EventBatch.Entry("AdTypePriorityList", StringUtils.join(job.getPlacementConfig().getIds(), ","));

        // Entries are sent in the order added, since getBody walks the list in order.
        params.add(partnerAdSourceId);
        params.add(adTriggeringEventId);
        params.add(adTypeId);
        params.add(adTypePriority);
        // The 29 is the type code of the CLICKED event. cv and pi come from the job rather than
        // from AppInfo.
        return new EventBatch.Event(params, job.getSequence(), formattedTime, 29, job.getCv(), job.getPi());
    }
}
