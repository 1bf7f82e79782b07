/*
 * Stand-in for the WelreNex SDK's API service (GET_CLIENT_CONFIG and LOG_EVENT), routed on the
 * loopback server. Runs point PrimaryApiConnector/SecondaryApiConnector at baseUrl() + path + "/".
 *
 * GET_CLIENT_CONFIG answers a client config built from the request's app id (the placement id).
 * The part of the app id after a "?" is read as query options: "sources" lists source type ids, and
 * each one gets a placement (slot 1, 2, ... in that order, priority = slot); any other option sets
 * the config or placement key of the same name (e.g. adsEnabled=false, adTypePriority=3,4,
 * firstPercentage=0). An unassigned device id ("0") gets one made from the app id.
 * LOG_EVENT takes an event batch and echoes its body; it answers 205 when the batch's config
 * version differs from the one GET_CLIENT_CONFIG gives that app.
 */
package loopback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public final class WelreNexApiService implements LoopbackAdServer.Route {

    private static final String[] SETTINGS = {"adsEnabled", "adsPerDay", "interval", "eventsDisabled",
            "assets", "homescreens", "richMediaEnabled"};

    @Override
    public LoopbackAdServer.Response answer(LoopbackAdServer.Request request) throws IOException {
        try {
            JSONObject body = new JSONObject(request.bodyText());
            String appId = body.getString("appId");
            if (request.path.endsWith("/GET_CLIENT_CONFIG")) {
                return LoopbackAdServer.Response.text(200, "application/json", config(appId, body.getString("deviceId")).toString());
            }
            if (request.path.endsWith("/LOG_EVENT")) {
                boolean current = configVersion(appId).equals(body.getString("configVersion"));
                return LoopbackAdServer.Response.text(current ? 200 : 205, "text/plain", request.bodyText());
            }
            return LoopbackAdServer.Response.text(404, "text/plain", "no action " + request.path);
        } catch (JSONException e) {
            return LoopbackAdServer.Response.text(400, "text/plain", String.valueOf(e));
        }
    }

    private static String configVersion(String appId) {
        return "cv-" + Integer.toHexString(appId.hashCode());
    }

    private static JSONObject config(String appId, String deviceId) throws JSONException {
        int q = appId.indexOf('?');
        Map<String, String> options = LoopbackAdServer.parseQuery(q < 0 ? null : appId.substring(q + 1));
        JSONObject config = new JSONObject()
                .put("configVersion", configVersion(appId))
                .put("deviceId", "0".equals(deviceId) ? "device-" + Integer.toHexString(appId.hashCode() * 31) : deviceId)
                .put("adsEnabled", true).put("adsPerDay", 100).put("interval", 0).put("eventsDisabled", false)
                .put("assets", "").put("homescreens", "").put("richMediaEnabled", true);
        for (String key : SETTINGS) {
            if (options.containsKey(key)) {
                config.put(key, value(options.remove(key)));
            }
        }
        JSONArray types = new JSONArray();
        String sources = options.remove("sources");
        if (sources != null && !sources.isEmpty()) {
            String[] ids = sources.split(",");
            for (int i = 0; i < ids.length; i++) {
                JSONObject type = new JSONObject()
                        .put("sourceTypeID", Integer.parseInt(ids[i])).put("partnerAdSourceId", i + 1)
                        .put("partnerAdSourceAccountId", ids[i]).put("priority", i + 1).put("refreshInterval", 0)
                        .put("adTypePriority", new JSONArray().put(3)).put("triggerID", 0)
                        .put("firstPercentage", 100).put("subsequentPercentage", 100).put("kitkatRMEnable", true)
                        .put("groupID", 1).put("groupWeight", 1);
                for (Map.Entry<String, String> option : options.entrySet()) {
                    if (option.getKey().equals("adTypePriority")) {
                        JSONArray adTypes = new JSONArray();
                        for (String adType : option.getValue().split(",")) {
                            adTypes.put(Integer.parseInt(adType));
                        }
                        type.put("adTypePriority", adTypes);
                    } else {
                        type.put(option.getKey(), value(option.getValue()));
                    }
                }
                types.put(type);
            }
        }
        return config.put("types", types);
    }

    /** "true"/"false" and whole numbers keep their JSON type; anything else stays text. */
    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
