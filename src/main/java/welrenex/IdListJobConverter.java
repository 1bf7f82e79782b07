/*
 * Turns an IdListJob into an EventBatch.Event with two entries and a UTC timestamp of the job's
 * millisecond time. Unlike ClickedJobConverter, the date formats belong to each instance and are
 * set to UTC in the constructor.
 */
package welrenex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import welrenex.EventBatch.Entry;
import welrenex.EventBatch.Event;

/**
 * Builds the SUITABLE event of an IdListJob: its triggering event id and its ids, comma-joined.
 * SUITABLE has event type 21 (the codes in use are 1, 18, 19, 20 and 29). The last two Event
 * arguments come from AppInfo, as for the requested event.
 */
public class IdListJobConverter implements JobFactory<IdListJob> {

    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public IdListJobConverter() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Event buildRequest(IdListJob job) {
        Date date = new Date(job.getTime());
        // Uses the same format as the clicked event: a time of 86400000 gives
        // 1970-01-02T00:00:00Z.
        String startTime = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        // Entry order is fixed: the triggering event id first, then the id list.
        List<Entry> ents = new ArrayList<Entry>();
        ents.add(new Entry("AdTriggeringEventId", String.valueOf(job.getLaunchType())));
        ents.add(new Entry("AdTypePriorityList", StringUtils.join(job.getIds(), ",")));
        return new Event(ents, job.getSequence(), startTime, 21,
                AppInfo.getAppVersion(), AppInfo.getSdkVersion());
    }
}
