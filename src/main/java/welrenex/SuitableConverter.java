/*
 * Converts an IdListJob to and from JSON with sequence, time, launch type and its id list, which
 * is held as one comma-separated "adTypePriority" string.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuitableConverter implements Converter {
	private static final Logger log = LoggerFactory.getLogger(SuitableConverter.class);

	public IdListJob deserialize(String json) throws ConversionException {
		try {
			JsonObject obj = new JsonObject(json);
			int sequence = obj.getInt("sequence");
			long time = obj.getLong("time");
			int launchType = obj.getInt("launchType");

			List<Integer> adTypePriorityList = new ArrayList<Integer>();

			// The key is optional on read: an absent or blank value gives an empty list. A piece
			// that fails Integer.valueOf is logged and skipped, so "2,a,7" gives [2, 7].
			if (obj.has("adTypePriority")) {
				String priorityStr = obj.getString("adTypePriority");
				if (!priorityStr.trim().equals("")) {
					for (String s : priorityStr.split(",")) {
						try {
							adTypePriorityList.add(Integer.valueOf(s));
						} catch (Exception e) {
							log.error("Failed to parse " + s, e);
						}
					}
				}
			}

			// The constructor order is launchType, time, sequence, then the list.
			return new IdListJob(launchType, time, sequence, adTypePriorityList);

		} catch (JsonException e) {
			log.error("ERROR:", e);
			throw new ConversionException("Failed to convert");
		}
	}

	@Override
	public Object serialize(Object from) throws ConversionException {
		return serialize((IdListJob) from);
	}
	
	public String serialize(IdListJob job) throws ConversionException {
		try {
			JsonObject obj = new JsonObject();
			obj.put("sequence", job.getSequence());
			obj.put("time", job.getTime());
			obj.put("launchType", job.getLaunchType());
			// The ids are joined with "," to match the split in deserialize, so list order is kept
			// both ways.
			obj.put("adTypePriority",
					StringUtils.join(job.getIds(), ","));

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
