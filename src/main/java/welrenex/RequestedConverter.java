/*
 * Converts a RequestJob to and from a flat JSON object of sequence, time and launch type. The
 * Object overloads cast and delegate, and JSON errors are logged and rethrown as a
 * ConversionException.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestedConverter implements Converter {

    private static final Logger log = LoggerFactory.getLogger(RequestedConverter.class);

    public RequestJob deserialize(String json) throws ConversionException {
        try {
            JsonObject obj = new JsonObject(json);
            int sequence = obj.getInt("sequence");
            long time = obj.getLong("time");
            int launchType = obj.getInt("launchType");
            // RequestJob takes time, sequence and launchType in that order, not in the order the
            // keys are read.
            return new RequestJob(time, sequence, launchType);
        } catch (JsonException e) {
            log.error("ERROR:", e);
            throw new ConversionException("Failed to convert");
        }
    }

    @Override
    public Object serialize(Object from) throws ConversionException {
        return serialize((RequestJob) from);
    }

    public String serialize(RequestJob job) throws ConversionException {
        try {
            JsonObject obj = new JsonObject();
            obj.put("sequence", job.getSequence());
            obj.put("time", job.getTime());
            // getAdTriggeringEventId is stored as "launchType" and comes back as the third
            // constructor argument.
            obj.put("launchType", job.getAdTriggeringEventId());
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
