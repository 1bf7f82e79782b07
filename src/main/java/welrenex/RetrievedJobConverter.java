/*
 * Turns a RetrievedJob into an EventBatch event with fixed code 20. It formats the job time as a
 * UTC timestamp and sends four entries: placement slot, ad type id, ad source id and the
 * placement's id list, with the job's app version and priority.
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

public class RetrievedJobConverter implements JobFactory<RetrievedJob> {
    private final static Logger log = LoggerFactory.getLogger(RetrievedJobConverter.class);
    /**
     * Each converter has its own formatters, set to UTC by its constructor.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public RetrievedJobConverter() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Event buildRequest(RetrievedJob arg0) {
        log.info("Starting retrieved job");
        Date date = new Date(arg0.getTime());
        String startTime = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";
        List<Entry> ents = new ArrayList<Entry>();
        // The placement slot goes out under the PartnerAdSourceId key, as in the impression and
        // timeout converters.
        ents.add(new Entry("PartnerAdSourceId", String.valueOf(arg0.getPlacementConfig().getSlot())));
        ents.add(new Entry("AdTypeId", String.valueOf(arg0.getAdTypeId())));
        // A null ad source id is sent as the text "null".
        ents.add(new Entry("AdSourceId", String.valueOf(arg0.getAdSourceId())));
        // The placement ids become one comma-joined value, in the order getIds returns them.
        ents.add(new Entry("AdTypePriorityList", StringUtils.join(arg0
                .getPlacementConfig().getIds(), ",")));

        return new Event(ents, arg0.getSequence(), startTime,
                20, arg0.getAppVersion(), arg0.getPriority());
    }

}
