/*
 * Turns a TimeoutJob into an EventBatch event with fixed code 19. It formats the job time as a UTC
 * timestamp and sends three entries taken from the placement config and job, with the job's app
 * version and priority.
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

public class TimeoutJobConverter implements JobFactory<TimeoutJob> {
    private final static Logger log = LoggerFactory.getLogger(TimeoutJobConverter.class);
    /**
     * Each converter has its own formatters, set to UTC by its constructor.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public TimeoutJobConverter() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Event buildRequest(TimeoutJob arg0) {
        log.info("Starting timeout job");
        Date date = new Date(arg0.getTime());
        String startTime = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        List<Entry> ents = new ArrayList<Entry>();
        // The three entries are built first and added in this order: slot, ad type id, then id
        // list. There is no ad source entry because TimeoutJob has none.
        Entry ent1 = new Entry("PartnerAdSourceId", String.valueOf(arg0.getPlacementConfig().getSlot()));
        Entry ent2 = new Entry("AdTypeId", String.valueOf(arg0.getAdTypeId()));
        Entry ent3 = new Entry("AdTypePriorityList", StringUtils.join(arg0
                .getPlacementConfig().getIds(), ","));
        ents.add(ent1);
        ents.add(ent2);
        ents.add(ent3);
        return new Event(ents, arg0.getSequence(), startTime, 19,
                arg0.getAppVersion(), arg0.getPriority());
    }

}
