/*
 * Converts an ImpressionJob to and from JSON holding its sequence, time, launch type, ad type,
 * priority, app version, ad source id and a nested PlacementConfig under "terminationType". The
 * nested config goes through an AdSourceConverter created once per instance, so its format and
 * defaults are the same as in the other event converters that embed one.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpressionConverter implements Converter {

    private static final Logger log = LoggerFactory.getLogger(ImpressionConverter.class);

    private final AdSourceConverter terminationConverter;

    public ImpressionConverter() {
        terminationConverter = new AdSourceConverter();
    }

    public ImpressionJob deserialize(String json) throws ConversionException {
        try {
            JsonObject obj = new JsonObject(json);
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int launchType = obj.getInt("launchType");
            int adType = obj.getInt("adType");
            // Key "pi" is read into slotId, and serialize writes job.getPriority() under the same key.
            int slotId = obj.getInt("pi");
            String cv = obj.getString("cv");
            JsonObject sourceObject = obj.getObject("terminationType");
            // A ConversionException from the nested converter is not caught by the JsonException
            // handler below and reaches the caller unchanged.
            PlacementConfig termination = terminationConverter.deserialize(sourceObject.toString());
            // The constructor arguments are positional. launchType comes before time and sequence,
            // which differs from the order the keys are read.
            return new ImpressionJob(termination, launchType, time, sequence, adType, slotId, cv, obj.getString("sourceID"));
        } catch (JsonException e) {
            log.error("ERROR:", e);
            throw new ConversionException("Failed to convert");
        }
    }

    @Override
    public Object serialize(Object from) throws ConversionException {
        return serialize((ImpressionJob) from);
    }

    public String serialize(ImpressionJob job) throws ConversionException {
        try {
            JsonObject obj = new JsonObject();
            obj.put("sequence", job.getSequence());
            obj.put("time", job.getTime());
            // The trigger event id goes out as "launchType", which deserialize reads back as the
            // job's launch type.
            obj.put("launchType", job.getAdTriggeringEventId());
            obj.put("adType", job.getAdTypeId());
            obj.put("pi", job.getPriority());
            obj.put("cv", job.getAppVersion());

            // The nested converter returns a string. It is parsed into an object so deserialize
            // can read it back with getObject.
            JsonObject sourceObj = new JsonObject(terminationConverter.serialize(job.getPlacementConfig()));
            obj.put("terminationType", sourceObj);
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
