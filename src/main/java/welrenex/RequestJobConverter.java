/*
 * Turns a RequestJob into an EventBatch event with fixed code 1. The job time is formatted as a
 * UTC timestamp, and only the triggering event id is sent as an entry.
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

public class RequestJobConverter implements JobFactory<RequestJob> {
    private final static Logger log = LoggerFactory.getLogger(RequestJobConverter.class);
    /**
     * Each converter has its own formatters, set to UTC by its constructor.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public RequestJobConverter() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Event buildRequest(RequestJob arg0) {
        log.info("Starting requested job");
        Date date = new Date(arg0.getTime());
        String startTime = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        List<Entry> ents = new ArrayList<Entry>();
        ents.add(new Entry("AdTriggeringEventId", String.valueOf(arg0.getAdTriggeringEventId())));
        // Both version values come from AppInfo, not the job, and the last argument is the SDK
        // version where the other converters pass the job's priority.
        return new Event(ents, arg0.getSequence(), startTime, 1,
                AppInfo.getAppVersion(), AppInfo.getSdkVersion());
    }

}
