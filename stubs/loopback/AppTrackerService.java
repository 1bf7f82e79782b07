/*
 * Stand-in for the AppTracker ad service (a LoopbackAdServer route; runs point AppTracker.setServerUrl
 * at baseUrl() plus the route's path). Every answer is built from the request:
 *   /ac      URLs to fire before native ads are asked for
 *   /native  no native ads: the client reads them under a key that is hidden in it, so the answer is empty
 *   /module  a module ad for the location ("reward" gets a video ad)
 *   /track   any tracking URL; answers "ok"
 *   /image   a PNG of the asked size (w, h)
 * It has no video to serve: a module's /media URL answers 404 (on a device the player fails and the
 * ad's html shows). Answers are JSON objects keyed by the request's location.
 */
package loopback;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppTrackerService implements LoopbackAdServer.Route {

    @Override
    public LoopbackAdServer.Response answer(LoopbackAdServer.Request request) throws IOException {
        int slash = request.path.lastIndexOf('/');
        String base = "http://" + request.header("Host") + request.path.substring(0, slash);
        String op = request.path.substring(slash + 1);
        String apiKey = request.query.get("apiKey");
        String location = request.query.get("location");
        try {
            switch (op) {
                case "ac":
                    return json(location, new JSONObject().put("ac", new JSONArray().put(track(base, "ac", apiKey, location))));
                case "native":
                    return json(location, new JSONObject());
                case "module":
                    return json(location, module(base, apiKey, location));
                case "track":
                    return LoopbackAdServer.Response.text(200, "text/plain", "ok");
                case "image":
                    return image(Integer.parseInt(request.query.get("w")), Integer.parseInt(request.query.get("h")));
                default:
                    return LoopbackAdServer.Response.text(404, "text/plain", "no such service: " + op);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static LoopbackAdServer.Response json(String location, Object content) throws JSONException {
        return LoopbackAdServer.Response.text(200, "application/json", new JSONObject().put(location, content).toString());
    }

    private static String track(String base, String event, String apiKey, String ad) {
        return base + "/track?event=" + event + "&apiKey=" + encode(apiKey) + "&ad=" + encode(ad);
    }

    private static JSONArray tracks(String base, String event, String apiKey, String ad) {
        return new JSONArray().put(track(base, event, apiKey, ad));
    }

    private static JSONObject module(String base, String apiKey, String location) throws JSONException {
        JSONObject json = new JSONObject()
                .put("html", "<html><body><a href=\"" + track(base, "landing", apiKey, location) + "\">Ad for "
                        + apiKey + " at " + location + "</a></body></html>")
                .put("positionX", 0).put("positionY", 0).put("fullScreen", 1)
                .put("closeTrackingUrls", tracks(base, "close", apiKey, location))
                .put("clickTrackingUrls", tracks(base, "clickTracking", apiKey, location))
                .put("impressionUrls", tracks(base, "impression", apiKey, location));
        if ("reward".equals(location)) {
            json.put("video", new JSONObject().put("mediaUrl", base + "/media?apiKey=" + encode(apiKey))
                    .put("mediaStartUrls", tracks(base, "mediaStart", apiKey, location))
                    .put("mediaEndUrls", tracks(base, "mediaEnd", apiKey, location)));
        }
        return json;
    }

    private static LoopbackAdServer.Response image(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, Color.ORANGE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new LoopbackAdServer.Response(200, "image/png", out.toByteArray());
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
