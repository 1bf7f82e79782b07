/*
 * Converts ClickedJob objects to JSON text and back, with seven scalar fields at the top level and
 * the placement config as a nested object under terminationType. fromJson and toJson do the work.
 * serialize and deserialize are the untyped Converter entry points that cast and forward to them.
 * One AdSourceConverter, made in the constructor, handles the nested config in both directions.
 * Any JSON failure becomes a ConversionException with a fixed message.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a ClickedJob to and from a JSON string. The placement config is nested as a JSON object
 * through AdSourceConverter.
 */
public class ClickedConverter implements
		Converter {
	private final static Logger log = LoggerFactory.getLogger(ClickedConverter.class);
	private final AdSourceConverter terminationConverter;
	public ClickedConverter() {
		terminationConverter = new AdSourceConverter();

	}

    /**
     * Every JsonException is logged and rethrown as ConversionException, and the cause is not
     * attached.
     */
    public ClickedJob fromJson(String str) throws ConversionException {
        try {
            JsonObject json = new JsonObject(str);
            int sequence = json.getInt("sequence");
            long time = json.getLong("time");
            int launchType = json.getInt("launchType");
            int adType = json.getInt("adType");
            int pi = json.getInt("pi");
            String cv = json.getString("cv");
            // The config sits under the key terminationType, though it holds a PlacementConfig.
            JsonObject terminationJson = json.getObject("terminationType");
            // The nested config is turned back into text before AdSourceConverter reads it.
            PlacementConfig result = terminationConverter
                    .deserialize(terminationJson.toString());
            return new ClickedJob(result, launchType, time, sequence, adType, pi, cv);
        } catch (JsonException e) {
            log.error("ERROR:", e);
            throw new ConversionException("Failed to convert");
        }
    }

    @Override
    public Object serialize(Object o) throws ConversionException {
        // The cast throws ClassCastException, not ConversionException, when handed anything but a
        // ClickedJob.
        return toJson((ClickedJob) o);
    }
	
	/**
	 * These key names must match the names read in fromJson, or round trips fail.
	 */
	public String toJson(ClickedJob ev) throws ConversionException {
		try {
			JsonObject json = new JsonObject();
			json.put("sequence", ev.getSequence());
			json.put("time", ev.getTime());
			json.put("launchType", ev.getLaunchType());
			json.put("adType", ev.getAdType());
			json.put("pi", ev.getPi());
			json.put("cv", ev.getCv());
			// The config string is parsed into a JsonObject so that it nests as an object and not
			// as a quoted string.
			json.put("terminationType", new JsonObject(terminationConverter
					.serialize(ev.getPlacementConfig())));
			return json.toString();
		} catch (JsonException e) {
			log.error("ERROR:", e);
			throw new ConversionException("Failed to convert");
		}
	}

	@Override
	public Object deserialize(Object input) throws ConversionException {
		// Likewise expects a String, and other input fails the cast before any parsing.
		return fromJson((String) input);
	}
}
