/*
 * Collects events and the client fields that go with them and renders them as one JSON object.
 * Entry and Event are plain holders whose package-visible fields getBody reads directly. getBody
 * writes the batch fields, then an events array in list order, each event carrying its own entries
 * array in list order.
 */
package welrenex;

import java.util.List;

/**
 * One batch of events for LOG_EVENT, with the client's config version, app id, SDK version and
 * device id. getBody gives the JSON text sent.
 */
public class EventBatch {

    /**
     * One name and value of an event.
     */
    public static class Entry {
        final String name;
        final String value;

        public Entry(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * One event: its entries, sequence number, UTC time (ISO 8601), event type code and the SDK
     * version pair.
     */
    public static class Event {
        /**
         * The list is kept by reference, so entries added to it later still appear in getBody.
         */
        final List<Entry> entries;
        final int sequence;
        final String time;
        final int type;
        final String cv;
        final int pi;

        public Event(List<Entry> entries, int sequence, String time, int type, String cv, int pi) {
            this.entries = entries;
            this.sequence = sequence;
            this.time = time;
            this.type = type;
            this.cv = cv;
            this.pi = pi;
        }
    }

    private final String configVersion;
    private final List<Event> events;
    private final String appId;
    private final int sdkVersion;
    private final String version;
    private final String deviceId;
    private final String call;

    public EventBatch(String configVersion, List<Event> events, String appId, int sdkVersion,
                         String version, String deviceId, String call) {
        this.configVersion = configVersion;
        this.events = events;
        this.appId = appId;
        this.sdkVersion = sdkVersion;
        this.version = version;
        this.deviceId = deviceId;
        this.call = call;
    }

    /**
     * Builds a fresh JsonObject on each call, so repeated calls reflect the lists' current
     * contents. One event with one entry nests as events holding an object with sequence, time,
     * type, cv, pi and an entries array holding one name and value object.
     */
    public String getBody() {
        JsonObject body = new JsonObject();
        body.put("configVersion", configVersion);
        body.put("appId", appId);
        body.put("sdkVersion", sdkVersion);
        body.put("version", version);
        body.put("deviceId", deviceId);
        body.put("call", call);
        JsonArray list = new JsonArray();
        // An empty events list still produces an events key holding an empty array.
        for (Event event : events) {
            JsonObject ev = new JsonObject();
            ev.put("sequence", event.sequence);
            ev.put("time", event.time);
            ev.put("type", event.type);
            ev.put("cv", event.cv);
            ev.put("pi", event.pi);
            JsonArray entries = new JsonArray();
            for (Entry entry : event.entries) {
                JsonObject en = new JsonObject();
                en.put("name", entry.name);
                en.put("value", entry.value);
                entries.put(en);
            }
            ev.put("entries", entries);
            list.put(ev);
        }
        body.put("events", list);
        return body.toString();
    }
}
