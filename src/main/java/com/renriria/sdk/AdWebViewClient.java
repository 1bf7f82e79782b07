/*
 * Routes an ad WebView's events to its request's handlers: URL loads go to the MessageHandler,
 * finished pages notify it, and resource requests are first offered to a ResourceInterceptor set
 * up with the MRAID script.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of an ad's WebView: builds the request's MessageHandler, hands it the creative's
 * messages and page loads, and serves the SDK's /mraid.js.
 */
class AdWebViewClient extends WebViewClient {
    private final MessageHandler messageHandler;
    private final ResourceInterceptor resourceInterceptor;

    AdWebViewClient(AdRequest adRequest) {
        // Builds the handlers and tags the request's WebView with its MraidMessageHandler.
        messageHandler = new MessageHandler(adRequest);
        resourceInterceptor = new ResourceInterceptor(adRequest.getAdView().getResources());
        MraidMessageHandler.injectMraidScript(resourceInterceptor);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true result stops the WebView from loading the URL, so handled messages never
        // navigate.
        return messageHandler.handleMessage(view, Uri.parse(url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        messageHandler.notifyPageLoaded(view, Uri.parse(url));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = resourceInterceptor.intercept(view, url);
        // A null from the interceptor falls back to the default, which lets the WebView fetch the
        // URL itself.
        return response != null ? response : super.shouldInterceptRequest(view, url);
    }
}
