/*
 * Converts a PlacementConfig to and from a flat JSON object, field by field, and the Object-typed
 * overloads cast their argument and delegate to the typed ones. deserialize requires most keys,
 * fills in defaults for the group and percentage fields when they are absent, and turns the
 * comma-separated ad type string into a list. Any JsonException is logged and rethrown as a
 * ConversionException with the cause attached.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSON form of one PlacementConfig; its slot is "partnerAdSourceId", its name
 * "partnerAdSourceAccountId" and its ids "adTypePriority". Both methods must change together.
 */
public class AdSourceConverter implements Converter {

    private static final Logger log = LoggerFactory.getLogger(AdSourceConverter.class);

    public PlacementConfig deserialize(String json) throws ConversionException {
        try {
            JsonObject obj = new JsonObject(json);
            // "sourceTypeID" is read into order, which becomes the first constructor argument, and
            // serialize writes getSourceType() back under the same key.
            int order = obj.getInt("sourceTypeID");
            int slot = obj.getInt("partnerAdSourceId");
            String name = obj.getString("partnerAdSourceAccountId");
            int priority = obj.getInt("priority");
            // Only groupID, groupWeight, firstPercentage and subsequentPercentage may be absent.
            // An object lacking all four reads as group 1, weight 1 and 100 for each percentage,
            // while kitkatRMEnable has no default.
            int groupID = obj.has("groupID") ? obj.getInt("groupID") : 1;
            int groupWeight = obj.has("groupWeight") ? obj.getInt("groupWeight") : 1;
            int refreshInterval = obj.getInt("refreshInterval");
            String adTypeStringList = obj.getString("adTypePriority");
            List<Integer> adTypeList = new ArrayList<Integer>();
            int weight = obj.getInt("triggerID");
            int firstPercentage = obj.has("firstPercentage") ? obj.getInt("firstPercentage") : 100;
            int subsequentPercentage = obj.has("subsequentPercentage") ? obj.getInt("subsequentPercentage") : 100;

            boolean kitkatRMEnable = obj.getBoolean("kitkatRMEnable");
            // A blank string gives an empty list. Each comma-separated piece is parsed on its own,
            // and a piece that fails is logged and dropped. So "3,x,5" yields [3, 5], and " 4" is
            // also dropped because Integer.valueOf does not trim spaces.
            if (!adTypeStringList.trim().equals("")) {
                for (String adTypeString : adTypeStringList.split(",")) {
                    try {
                        adTypeList.add(Integer.valueOf(adTypeString));
                    } catch (Exception e) {
                        log.error("Failed to parse " + adTypeString, e);
                    }
                }
            }

            // The constructor arguments are positional, so this order must match PlacementConfig's
            // constructor, with refreshInterval before the id list and the "triggerID" value
            // seventh.
            return new PlacementConfig(order, slot, name, priority, refreshInterval, adTypeList, weight, firstPercentage, subsequentPercentage, kitkatRMEnable, groupID, groupWeight);
        } catch (JsonException e) {
            log.error("ERROR:", e);
            throw new ConversionException("Failed to convert", e);
        }
    }

    @Override
    public Object serialize(Object from) throws ConversionException {
        return serialize((PlacementConfig) from);
    }

    public String serialize(PlacementConfig value) throws ConversionException {
        JsonObject json = new JsonObject();
        try {
            json.put("sourceTypeID", value.getSourceType());
            json.put("partnerAdSourceId", value.getSlot());
            json.put("partnerAdSourceAccountId", value.getName());
            json.put("priority", value.getPriority());
            json.put("refreshInterval", value.getRefreshInterval());
            // The id list goes out as one comma-joined string, the same form that deserialize
            // splits.
            json.put("adTypePriority", StringUtils.join(value.getIds(), ","));
            json.put("triggerID", value.getTriggerId());
            json.put("firstPercentage", value.getFirstPercentage());
            json.put("subsequentPercentage", value.getSubsequentPercentage());
            json.put("kitkatRMEnable", value.isKitkatRichMediaEnabled());
            json.put("groupID", value.getGroupId());
            json.put("groupWeight", value.getGroupWeight());
        } catch (JsonException e) {
            log.error("ERROR:", e);
            throw new ConversionException("Failed to generate json", e);
        }
        return json.toString();
    }

    @Override
    public Object deserialize(Object from) throws ConversionException {
        return deserialize((String) from);
    }

}
