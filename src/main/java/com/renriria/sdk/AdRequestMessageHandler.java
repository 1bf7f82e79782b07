/*
 * Wires the adzone scheme into a request's MessageHandler: a map of message names to callbacks is
 * built and registered, and the reward callback forwards to the request only when that request is
 * rewarded.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the creative's messages to its ad request (scheme adzone): adzone://reward grants a
 * rewarded ad's reward.
 */
class AdRequestMessageHandler {
    private AdRequestMessageHandler() { }

    static boolean register(MessageHandler messageHandler, final AdRequest adRequest) {
        // Either null gives false and registers nothing.
        if (messageHandler == null || adRequest == null) {
            return false;
        }
        Map<String, BiCallback> handlers = new HashMap<>();
        handlers.put("reward", new BiCallback<WebView, Uri>() {
            @Override
            public void call(WebView view, Uri data) {
                // The callback ignores its WebView and URL; any other request type only logs a
                // warning.
                if (adRequest instanceof RewardedAdRequest) {
                    ((RewardedAdRequest) adRequest).rewardUser();
                } else {
                    AdZoneLogger.sharedLogger().warning("AdRequestMessageHandler", "Reward message for an ad that is not rewarded");
                }
            }
        });
        messageHandler.registerHandlers("adzone", handlers);
        return true;
    }
}
