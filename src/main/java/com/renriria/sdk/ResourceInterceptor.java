/*
 * Maps URL paths to raw resource ids and callbacks; intercept looks up a URL's path and, on a
 * match, returns the resource as UTF-8 JavaScript and notifies that path's callback.
 */
package com.renriria.sdk;

import android.content.res.Resources;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the SDK's raw script resources to an ad's WebView in place of the URL paths they stand
 * for (such as /mraid.js).
 */
class ResourceInterceptor {
    private final Resources resources;
    private final Map<String, Integer> resourceIds = new HashMap<>();
    private final Map<String, ValueCallback<WebView>> servedCallbacks = new HashMap<>();

    ResourceInterceptor(Resources resources) {
        this.resources = resources;
    }

    /**
     * Serves the raw resource for any URL with the given path; onServed hears of each time it is.
     */
    void addResource(String path, int rawResId, ValueCallback<WebView> onServed) {
        // Adding a path again replaces both its resource and its callback.
        resourceIds.put(path, rawResId);
        servedCallbacks.put(path, onServed);
    }

    /**
     * The response for a URL the WebView requests, or null when it is not one of the resources.
     */
    WebResourceResponse intercept(WebView webView, String url) {
        // Only the path is compared, and host, scheme and query are ignored, so any URL whose path
        // is /mraid.js matches.
        String path = Uri.parse(url).getPath();
        Integer rawResId = resourceIds.get(path);
        if (rawResId == null) {
            return null;
        }
        WebResourceResponse response = new WebResourceResponse("text/javascript", "UTF-8",
                resources.openRawResource(rawResId));
        // The callback runs before the WebView reads the stream, on the thread that called
        // intercept.
        servedCallbacks.get(path).onReceiveValue(webView);
        return response;
    }
}
