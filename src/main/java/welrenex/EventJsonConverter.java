/*
 * Routes job events to per-type converters and wraps their JSON in an envelope that carries the
 * event type name. The constructor fills three lookup tables, keyed by enum, by name string and by
 * job class. serialize goes from class to type to name and converter, and deserialize goes from
 * name to type to converter. A new event type needs an enum constant plus an entry in all three
 * maps, or one direction of the round trip has nothing to look up.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventJsonConverter implements Converter {

    enum EventType {
        IMPRESSION, REQUESTED, RETRIEVED, SUITABLE, TIMEOUT, CLICKED
    }

    private static final Logger log = LoggerFactory.getLogger(EventJsonConverter.class);

    /**
     * Maps each event type to the converter that reads and writes that job's inner JSON.
     */
    private final Map<EventType, Converter<String, ? extends Job>> converters = new HashMap<EventType, Converter<String, ? extends Job>>();
    private final Map<EventType, String> eventNames;
    /**
     * Reverse of eventNames. The string in "event-type" must match a key here exactly, including
     * case.
     */
    private final Map<String, EventType> eventTypesByName;

    private final Map<Class<? extends Job>, EventType> eventTypesByClass;

    public EventJsonConverter() {

        converters.put(EventType.IMPRESSION, new ImpressionConverter());
        converters.put(EventType.REQUESTED, new RequestedConverter());
        converters.put(EventType.RETRIEVED, new RetrievedConverter());
        converters.put(EventType.SUITABLE, new SuitableConverter());
        converters.put(EventType.TIMEOUT, new TimeoutConverter());
        // CLICKED is read and written by ClickedConverter, and its class key below is
        // ClickedJob.
        converters.put(EventType.CLICKED, new ClickedConverter());

        eventNames = new HashMap<EventType, String>();
        eventTypesByName = new HashMap<String, EventType>();
        eventNames.put(EventType.IMPRESSION, "IMPRESSION");
        eventTypesByName.put("IMPRESSION", EventType.IMPRESSION);
        eventNames.put(EventType.REQUESTED, "REQUESTED");
        eventTypesByName.put("REQUESTED", EventType.REQUESTED);
        eventNames.put(EventType.RETRIEVED, "RETRIEVED");
        eventTypesByName.put("RETRIEVED", EventType.RETRIEVED);
        eventNames.put(EventType.SUITABLE, "SUITABLE");
        eventTypesByName.put("SUITABLE", EventType.SUITABLE);
        eventNames.put(EventType.TIMEOUT, "TIMEOUT");
        eventTypesByName.put("TIMEOUT", EventType.TIMEOUT);
        eventNames.put(EventType.CLICKED, "CLICKED");
        eventTypesByName.put("CLICKED", EventType.CLICKED);

        eventTypesByClass = new HashMap<Class<? extends Job>, EventType>();
        eventTypesByClass.put(ImpressionJob.class, EventType.IMPRESSION);
        eventTypesByClass.put(RequestJob.class, EventType.REQUESTED);
        eventTypesByClass.put(RetrievedJob.class, EventType.RETRIEVED);
        eventTypesByClass.put(IdListJob.class, EventType.SUITABLE);
        eventTypesByClass.put(TimeoutJob.class, EventType.TIMEOUT);
        eventTypesByClass.put(ClickedJob.class, EventType.CLICKED);
    }

    // The JSON wraps the event under "event", tagged with its "event-type" name
    public Job deserialize(String json) throws ConversionException {
        try {
            JsonObject obj = new JsonObject(json);
            // For example, {"event-type":"REQUESTED","event":{...}} resolves to REQUESTED, and the
            // inner object is handed to RequestedConverter as a string.
            EventType type = eventTypesByName.get(obj.getString("event-type"));
            return converters.get(type).deserialize(obj.getObject("event").toString());
        } catch (JsonException e) {
            log.error("ERROR:", e);
            // Only JsonException is turned into a ConversionException here. A ConversionException
            // thrown by the per-type converter passes straight through.
            throw new ConversionException("Failed to convert");
        }
    }

    @Override
    public Object serialize(Object from) throws ConversionException {
        return serialize((Job) from);
    }

    public String serialize(Job event) throws ConversionException {
        try {
            JsonObject obj = new JsonObject();
            // The lookup uses event.getClass(), the exact runtime class, so a subclass of a listed
            // job class is not matched by its parent's entry.
            EventType type = eventTypesByClass.get(event.getClass());
            obj.put("event-type", eventNames.get(type));
            // The raw Converter type lets any Job go to the Object overload, which casts it to
            // that converter's own job class.
            Converter converter = converters.get(type);

            // The per-type converter returns a JSON string. It is parsed back so that "event"
            // nests as an object, which deserialize reads with getObject.
            JsonObject eventObj = new JsonObject((String) converter.serialize(event));
            obj.put("event", eventObj);

            return obj.toString();
        } catch (JsonException e) {
            log.error("ERROR:", e);
            throw new ConversionException("Failed to convert");
        }
    }

    @Override
    public Object deserialize(Object from) throws ConversionException {
        return deserialize((String) from);
    }

}
