/*
 * Converts a RetrievedJob to and from JSON with sequence, time, ad type, priority under "pi", app
 * version, ad source id and a nested PlacementConfig under "terminationType". It matches the
 * impression format without launchType. The nested config is read and written by an
 * AdSourceConverter that this instance owns, and any JsonException becomes a ConversionException.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrievedConverter implements Converter {

    private static final Logger log = LoggerFactory.getLogger(RetrievedConverter.class);

    private final AdSourceConverter terminationConverter;

    public RetrievedConverter() {
        terminationConverter = new AdSourceConverter();
    }

    public RetrievedJob deserialize(String json) throws ConversionException {
        try {
            JsonObject obj = new JsonObject(json);
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int adType = obj.getInt("adType");
            // "pi" holds the priority written by serialize, and it becomes the slotId constructor
            // argument.
            int slotId = obj.getInt("pi");
            String cv = obj.getString("cv");
            JsonObject sourceObject = obj.getObject("terminationType");
            // Failures inside the nested conversion arrive as a ConversionException and are not
            // caught here.
            PlacementConfig termination = terminationConverter.deserialize(sourceObject.toString());
            return new RetrievedJob(termination, time, sequence, adType, slotId, cv, obj.getString("sourceID"));
        } catch (JsonException e) {
            log.error("ERROR:", e);
            throw new ConversionException("Failed to convert");
        }
    }

    @Override
    public Object serialize(Object from) throws ConversionException {
        return serialize((RetrievedJob) from);
    }

    public String serialize(RetrievedJob job) throws ConversionException {
        try {
            JsonObject obj = new JsonObject();
            obj.put("sequence", job.getSequence());
            obj.put("time", job.getTime());
            obj.put("adType", job.getAdTypeId());
            // The config is parsed back into an object so it nests as JSON rather than as an
            // escaped string, which deserialize needs in order to read it with getObject.
            JsonObject sourceObj = new JsonObject(terminationConverter.serialize(job.getPlacementConfig()));
            obj.put("terminationType", sourceObj);
            obj.put("pi", job.getPriority());
            obj.put("cv", job.getAppVersion());
            obj.put("sourceID", job.getAdSourceId());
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
