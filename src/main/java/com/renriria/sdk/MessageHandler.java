/*
 * Routes URLs requested by an ad's WebView to callbacks, looked up first by URL scheme and then by
 * host, and passes page-load events on to registered listeners. The constructor builds both
 * tables, then lets four handler classes register against this instance, so every scheme map and
 * listener is in place before the first message arrives. handleMessage picks a callback, runs it,
 * and for non-interstitial ads may also report that the ad loaded.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MessageHandler {
    final AdRequest adRequest;
    /**
     * The outer key is the URL scheme and the inner key is the host, with "*" as a per-scheme
     * fallback. A later registerHandlers call for the same scheme replaces the whole inner map.
     */
    private Map<String, Map<String, BiCallback>> messageHandlers;
    private List<BiCallback<WebView, Uri>> pageLoadListeners;
    private boolean interstitialFlag = false;

    MessageHandler(@NonNull AdRequest adRequest) {
        if (adRequest == null) {
            throw new IllegalArgumentException("Empty AdRequest");
        }
        this.adRequest = adRequest;
        messageHandlers = new HashMap<>();
        pageLoadListeners = new ArrayList<>();
        interstitialFlag = this.adRequest.getAdType() == AdRequest.AdType.INTERSTITIAL
                || this.adRequest.getAdType() == AdRequest.AdType.REWARDED;

        DefaultMessageHandler.register(this);
        AdRequestMessageHandler.register(this, adRequest);
        CustomMessageHandler.register(this, adRequest);
        MraidMessageHandler.register(this, adRequest);
    }

    void addPageLoadListener(BiCallback<WebView, Uri> listener) {
        pageLoadListeners.add(listener);
    }

    void registerHandlers(String scheme, Map<String, BiCallback> handler) {
        messageHandlers.put(scheme, handler);
    }

    boolean isInterstitial() {
        return interstitialFlag;
    }

    boolean handleMessage(WebView webView, Uri url) {
        boolean result;
        try {
            Map<String, BiCallback> handlers = messageHandlers.get(url.getScheme());
            if (handlers == null) {
                result = false;
            } else {
                String host = url.getHost();
                BiCallback handler = handlers.get(host);

                // Fall back to the scheme's wildcard handler
                if (handler == null) {
                    handler = handlers.get("*");
                    if (handler == null) {
                        return false;
                    }
                }
                handler.call(webView, url);
                if (interstitialFlag) {
                    result = true;
                } else {
                    // Only non-interstitial ads report loading from here, and only when "loaded"
                    // appears anywhere in the full URL text, not just in the host.
                    if (url.toString().contains("loaded")) {
                        adRequest.notifyAdLoaded();
                    }
                    result = true;
                }
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MessageHandler", AdZoneError.E_30501 + " Failed to handle message " + e.getMessage());
            result = false;
        }
        return result;
    }

    void notifyPageLoaded(WebView webView, Uri url) {
        // Listeners run in insertion order within this call, and an exception from one skips the
        // rest.
        for (BiCallback<WebView, Uri> loadListener : pageLoadListeners) {
            loadListener.call(webView, url);
        }
    }
}
