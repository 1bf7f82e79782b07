package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts type lists to and from a JSON object holding a "types" array. The JSON keys do not
 * match the getter names, e.g. getSlot is written as "partnerAdSourceId" and getSourceType as
 * "sourceTypeID". toJson and fromJson must keep the same pairs, or saved types no longer reload.
 */
public class EventTypeJsonConverter implements Converter {
    private static final Logger LOG = LoggerFactory.getLogger(EventTypeJsonConverter.class);
    private final AdSourceConverter json = new AdSourceConverter();



    @Override
    public Object serialize(Object o) throws ConversionException {
        // The argument must be a List of PlacementConfig; the cast is unchecked.
        return toJson((List<PlacementConfig>)o);
    }

    public String toJson(List<PlacementConfig> types) throws ConversionException {
        try {
            JsonObject holder = new JsonObject();
            JsonArray typesArray = new JsonArray();
            for(PlacementConfig type : types) {
                JsonObject inner = new JsonObject();
                inner.put("partnerAdSourceAccountId", type.getName());
                JsonArray adSources = new JsonArray();
                for(Integer next : type.getIds()) {
                    adSources.put(next);
                }
                inner.put("adTypePriority", adSources);
                inner.put("firstPercentage", type.getFirstPercentage());
                inner.put("subsequentPercentage", type.getSubsequentPercentage());
                inner.put("partnerAdSourceId", type.getSlot());
                inner.put("priority", type.getPriority());
                inner.put("refreshInterval", type.getRefreshInterval());
                inner.put("sourceTypeID", type.getSourceType());
                inner.put("kitkatRMEnable", type.isKitkatRichMediaEnabled());
                inner.put("triggerID", type.getTriggerId());
                inner.put("groupID", type.getGroupId());
                inner.put("groupWeight", type.getGroupWeight());
                typesArray.put(inner);
            }
            holder.put("types", typesArray);
            return holder.toString();
        } catch (JsonException e) {
            LOG.error("ERROR:", e);
            throw new ConversionException("Failed to convert");
        }
    }



    /**
     * Any JsonException is reported as a ConversionException. A "types" array with no entries
     * yields an empty list.
     */
    public List<PlacementConfig> fromJson(String json) throws ConversionException {
        List<PlacementConfig> types = new ArrayList<>();
        try {
            JsonArray typesArray = new JsonObject(json).getArray("types");
            for(int i = 0; i < typesArray.size(); i++) {
                JsonObject next = typesArray.getObject(i);
                String name = next.getString("partnerAdSourceAccountId");
                JsonArray adSourceIds = next.getArray("adTypePriority");
                List<Integer> ids = new ArrayList<>();
                for(int k = 0; k < adSourceIds.size(); k++) {
                    ids.add(adSourceIds.getInt(k));
                }
                int firstPercentage = next.getInt("firstPercentage");
                int subsequentPercentage = next.getInt("subsequentPercentage");
                int slot = next.getInt("partnerAdSourceId");
                int priority = next.getInt("priority");
                int refreshInterval = next.getInt("refreshInterval");
                int sourceType = next.getInt("sourceTypeID");
                boolean kitkatRMEnable = next.getBoolean("kitkatRMEnable");
                int triggerId = next.getInt("triggerID");
                // Group values are optional and default to 1
                int groupId = next.has("groupID")? next.getInt("groupID") : 1;
                int groupWeight = next.has("groupWeight") ? next.getInt("groupWeight") : 1;
                // The constructor takes the source type first, then slot, name and priority. That is not the
                // order the keys are read in, so match argument positions, not the JSON layout.
                types.add(new PlacementConfig(sourceType, slot, name, priority, refreshInterval, ids, triggerId, firstPercentage, subsequentPercentage, kitkatRMEnable, groupId, groupWeight));
            }
        } catch (JsonException e) {
            LOG.error("ERROR:", e);
            throw new ConversionException("Failed to convert");
        }
        return types;
    }

    @Override
    public Object deserialize(Object o) throws ConversionException {
        return fromJson((String)o);
    }

}
