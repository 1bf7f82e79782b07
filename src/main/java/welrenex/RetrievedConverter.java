package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Same layout as ImpressionConverter but without launchType.
 */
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
            int slotId = obj.getInt("pi");
            String cv = obj.getString("cv");
            // "terminationType" must be a nested object, not a string, because serialize below
            // writes it as an object.
            JsonObject sourceObject = obj.getObject("terminationType");
            PlacementConfig termination = terminationConverter.deserialize(sourceObject.toString());
            // "sourceID" is written by serialize but not read back. The job is always rebuilt with
            // an empty string in the last position.
            return new RetrievedJob(termination, time, sequence, adType, slotId, cv, "");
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
            obj.put("adType", job.getAdType());
            // Parsed back into an object so that the nested config is stored as JSON and not as a
            // quoted string.
            JsonObject sourceObj = new JsonObject(terminationConverter.serialize(job.getTerminationType()));
            obj.put("terminationType", sourceObj);
            obj.put("pi", job.getPi());
            obj.put("cv", job.getCv());
            obj.put("sourceID", job.getSourceId());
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
