/*
 * Stand-in for the AdZone ad server (the ad request of com.renriria.sdk.AdRequest): answers
 * GET <adZonePath>?adzoneid&idfa&ua&model with an HTML creative for the zone, built from the
 * request. The creative loads the SDK's mraid.js; a click opens a click URL on this server through
 * mraid.open, and in an interstitial placement it sends the reward message (adzone://reward)
 * five seconds after the ad is ready. A zone the server has no ad for gets the no-fill answer
 * (mopub://failLoad).
 */
package loopback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AdZoneService implements LoopbackAdServer.Route {
    private final Set<String> zones;

    /** zones: the zone ids this server has an ad for (letters, digits, '-' and '_'). */
    public AdZoneService(String... zones) {
        this.zones = new HashSet<String>(Arrays.asList(zones));
    }

    @Override
    public LoopbackAdServer.Response answer(LoopbackAdServer.Request request) {
        String zone = request.query.get("adzoneid");
        if (!"GET".equals(request.method) || zone == null || request.query.get("idfa") == null) {
            return LoopbackAdServer.Response.text(400, "text/plain", "expected GET with adzoneid and idfa");
        }
        if (!zones.contains(zone)) {
            return LoopbackAdServer.Response.text(200, "text/html",
                    "<html><body><script>window.location = 'mopub://failLoad';</script></body></html>");
        }
        String clickUrl = "https://" + request.header("Host") + "/adzone/click?adzoneid=" + zone;
        return LoopbackAdServer.Response.text(200, "text/html", "<!DOCTYPE html>\n"
                + "<html><head><meta charset=\"utf-8\"><script src=\"mraid.js\"></script></head>\n"
                + "<body style=\"margin:0;background:#1565c0;color:#ffffff;font:16px sans-serif\">\n"
                + "<div id=\"ad\" style=\"padding:8px\">AdZone ad for zone " + zone + "</div>\n"
                + "<script>\n"
                + "document.getElementById('ad').onclick = function () { mraid.open('" + clickUrl + "'); };\n"
                + "mraid.addEventListener('ready', function () {\n"
                + "    if (mraid.getPlacementType() === 'interstitial') {\n"
                + "        setTimeout(function () { window.location = 'adzone://reward'; }, 5000);\n"
                + "    }\n"
                + "});\n"
                + "</script>\n"
                + "</body></html>\n");
    }
}
