/*
 * Stand-in for the WelreNex own ad server ("highlander"): it serves the schema documents that
 * welrenex.SchemaLoader fetches, and the ad answers that the schemas' requests ask for, all built
 * from the request. Route it at PATH; a run points welrenex.SchemaLoader.baseUrl at
 * baseUrl() + PATH + "/schema/".
 *
 *   /schema/<name>  a schema: code 8 (rich-media interstitial) is request engine 1 with HTML markup,
 *                   code 3 (static interstitial) engine 3 with an image, code 1 (video) engine 2
 *                   with a token exchange and a VAST answer.
 *   /oauth          a token for the app named in the query
 *   /html, /image   the markup of an HTML ad, the snippet of an image ad
 *   /video          a VAST answer; 401 without the app's token
 *   /creative.png   a solid image of the asked size and colour
 *   /creative.mp4   the small video file that the test data ships (class path highlander/ad.mp4)
 *   /track          tracking pings: an empty answer
 */
package loopback;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public final class HighlanderService implements LoopbackAdServer.Route {

    public static final String PATH = "/highlander";

    @Override
    public LoopbackAdServer.Response answer(LoopbackAdServer.Request request) throws IOException {
        String base = "http://" + request.header("Host") + PATH;
        String sub = request.path.substring(PATH.length());
        Map<String, String> q = request.query;
        String app = String.valueOf(q.get("app"));
        String track = base + "/track?app=" + app + "&cv=" + q.get("cv");
        if (sub.startsWith("/schema/")) {
            return LoopbackAdServer.Response.text(200, "application/json", schema(base, sub.substring("/schema/".length())));
        } else if (sub.equals("/oauth")) {
            return LoopbackAdServer.Response.text(200, "application/json", "{\"access_token\":\"" + token(app) + "\"}");
        } else if (sub.equals("/html")) {
            return LoopbackAdServer.Response.text(200, "text/html", "<html><body style=\"background:#2e7d32\">"
                    + "<a href=\"" + base + "/landing?app=" + app + "\">Ad for " + app + "</a>"
                    + " <a href=\"" + base + "/close\">Close</a></body></html>");
        } else if (sub.equals("/image")) {
            return LoopbackAdServer.Response.text(200, "text/html", "<a href=\"market://details?id=" + app + "\">"
                    + "<img src=\"" + base + "/creative.png?w=" + q.get("w") + "&h=" + q.get("h") + "&color=1565c0\""
                    + " data-imp=\"" + track + "&e=imp\"></a>");
        } else if (sub.equals("/video")) {
            if (!("Bearer " + token(app)).equals(request.header("Authorization"))) {
                return LoopbackAdServer.Response.text(401, "text/plain", "token required");
            }
            return LoopbackAdServer.Response.text(200, "application/xml", "<?xml version=\"1.0\"?><VAST version=\"2.0\">"
                    + "<Ad id=\"" + app + "\"><InLine><Impression><![CDATA[" + track + "&e=imp]]></Impression>"
                    + "<Creatives><Creative><Linear><TrackingEvents>"
                    + "<Tracking event=\"start\"><![CDATA[" + track + "&e=start]]></Tracking>"
                    + "<Tracking event=\"complete\"><![CDATA[" + track + "&e=complete]]></Tracking></TrackingEvents>"
                    + "<VideoClicks><ClickThrough><![CDATA[" + base + "/landing?app=" + app + "]]></ClickThrough></VideoClicks>"
                    + "<MediaFiles><MediaFile type=\"video/mp4\"><![CDATA[" + base + "/creative.mp4]]></MediaFile></MediaFiles>"
                    + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        } else if (sub.equals("/creative.png")) {
            BufferedImage image = new BufferedImage(Integer.parseInt(q.get("w")), Integer.parseInt(q.get("h")),
                    BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode("#" + q.get("color")).getRGB();
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new LoopbackAdServer.Response(200, "image/png", png.toByteArray());
        } else if (sub.equals("/creative.mp4")) {
            try (InputStream video = HighlanderService.class.getClassLoader().getResourceAsStream("highlander/ad.mp4")) {
                return new LoopbackAdServer.Response(200, "video/mp4", video.readAllBytes());
            }
        } else if (sub.equals("/track")) {
            return LoopbackAdServer.Response.text(200, "text/plain", "");
        }
        return LoopbackAdServer.Response.text(404, "text/plain", "no such path " + request.path);
    }

    /** The token the stand-in gives an app, and asks of it. */
    static String token(String app) {
        return Integer.toHexString(app.hashCode());
    }

    private static String schema(String base, String name) {
        String ad = "?app={PACKAGE_NAME}&cv={BUILD_CV}&schema=" + name;
        String track = base + "/track" + ad;
        return "{"
                + "\"8\":{\"request-engine\":1,\"render-engine\":1,\"request\":" + request(base + "/html" + ad
                        + "&user={USER_DATA_NAME}",
                        "[\"IMP_URL\",\"" + track + "&e=imp\"],[\"CLICK_URL\",\"" + track + "&e=click\"],"
                        + "[\"CLOSE_URL\",\"" + base + "/close\"],[\"HIDE_VIDEO_CLOSE_NONVAST\",\"3\"]") + "},"
                + "\"3\":{\"request-engine\":3,\"render-engine\":3,\"request\":" + request(base + "/image" + ad
                        + "&w={SCREEN_WIDTH}&h={SCREEN_HEIGHT}", "[\"CLICK_URL\",\"" + track + "&e=click\"]")
                + ",\"response\":{\"expressions\":["
                + slot("URL_PROPERTY", "<img src=\\\"([^\\\"]+)\\\"")
                + "," + slot("CLICK_PROPERTY", "<a href=\\\"([^\\\"]+)\\\"")
                + "," + slot("IMP_URL", "data-imp=\\\"([^\\\"]+)\\\"")
                + "]}},"
                + "\"1\":{\"request-engine\":2,\"render-engine\":4,"
                + "\"oauth-request\":" + request(base + "/oauth" + ad, "")
                + ",\"oauth-response\":{\"expressions\":[" + slot("TOKEN", "\\\"access_token\\\":\\\"([^\\\"]+)\\\"") + "]},"
                + "\"request\":{\"url\":\"" + base + "/video" + ad + "\",\"body\":\"\",\"method\":\"GET\","
                        + "\"headers\":[[\"Authorization\",\"Bearer {TOKEN}\"]]},"
                + "\"response\":{\"expressions\":["
                + slot("URL_PROPERTY", "<MediaFile[^>]*><!\\\\[CDATA\\\\[([^\\\\]]+)")
                + "," + slot("CLICK_URL_PROPERTY", "<ClickThrough><!\\\\[CDATA\\\\[([^\\\\]]+)")
                + ",{\"key\":\"IMP_URL\",\"expression\":\"<!\\\\[CDATA\\\\[(.+)\\\\]\\\\]>\",\"default\":\"\","
                        + "\"expressionStart\":\"<Impression>\",\"expressionEnd\":\"</Impression>\"}"
                + "]}}"
                + "}";
    }

    private static String request(String url, String properties) {
        return "{\"url\":\"" + url + "\",\"body\":\"\",\"method\":\"GET\",\"headers\":[],"
                + "\"properties\":[" + properties + "]}";
    }

    private static String slot(String key, String expression) {
        return "{\"key\":\"" + key + "\",\"expression\":\"" + expression + "\",\"default\":\"\"}";
    }
}
