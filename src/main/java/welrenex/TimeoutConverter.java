/*
 * Converts a TimeoutJob to and from JSON with sequence, time, ad type, priority under "pi", app
 * version and a nested PlacementConfig under "terminationType". Unlike the impression and
 * retrieved formats, it carries no sourceID or launchType. The nested config is handled by an
 * AdSourceConverter that this instance creates, and JSON errors are logged and rethrown as a
 * ConversionException.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutConverter implements Converter {

    private static final Logger log = LoggerFactory.getLogger(TimeoutConverter.class);

    private final AdSourceConverter terminationConverter;

    public TimeoutConverter() {
        terminationConverter = new AdSourceConverter();
    }

    public TimeoutJob deserialize(String json) throws ConversionException {
        try {
            JsonObject obj = new JsonObject(json);
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int adType = obj.getInt("adType");
            // "pi" is the value serialize writes from getPriority, and it is passed on as the
            // slotId constructor argument.
            int slotId = obj.getInt("pi");
            String cv = obj.getString("cv");
            JsonObject sourceObj = obj.getObject("terminationType");
            // A ConversionException from the nested deserialize is not caught by the JsonException
            // handler below and reaches the caller directly.
            PlacementConfig termination = terminationConverter.deserialize(sourceObj.toString());
            return new TimeoutJob(termination, time, sequence, adType, slotId, cv);
        } catch (JsonException e) {
            log.error("ERROR:", e);
            throw new ConversionException("Failed to convert");
        }
    }

    @Override
    public Object serialize(Object from) throws ConversionException {
        return serialize((TimeoutJob) from);
    }

    public String serialize(TimeoutJob job) throws ConversionException {
        try {
            JsonObject obj = new JsonObject();
            obj.put("sequence", job.getSequence());
            obj.put("time", job.getTime());
            obj.put("adType", job.getAdTypeId());

            // The nested config is parsed into an object so deserialize can read it with
            // getObject.
            JsonObject sourceObj = new JsonObject(terminationConverter.serialize(job.getPlacementConfig()));
            obj.put("terminationType", sourceObj);

            // Key order in the output does not matter to deserialize, which reads each field by
            // name.
            obj.put("pi", job.getPriority());
            obj.put("cv", job.getAppVersion());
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
