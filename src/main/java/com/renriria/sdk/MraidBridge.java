/*
 * Pushes MRAID state and events from native code into the ad's page by building calls on the
 * page's mraidbridge object and evaluating them in the WebView. Every setter goes through
 * executeJs, whose boolean only says whether the script was dispatched. String arguments first
 * pass through escapeJs so they cannot leave their quotes.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

class MraidBridge {
    private final WebView webView;
    private String state;
    private boolean viewable;
    private boolean interstitial;

    MraidBridge(WebView webView, boolean interstitial) {
        this.webView = webView;
        this.interstitial = interstitial;
    }

    boolean fireReady() {
        AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Firing ready event");
        return executeJs("mraidbridge.notifyReadyEvent();");
    }

    boolean setScreenSize(int width, int height) {
        return executeJs("mraidbridge.setScreenSize(" + width + "," + height + ");");
    }

    boolean updateLayout(int x, int y, int width, int height) {
        // The && chain stops at the first false. Because executeJs fails only when the WebView is
        // null, either all four calls are sent or none is.
        return setScreenSize(width, height) && setMaxSize(width, height) && setCurrentPosition(x, y, width, height)
                && notifySizeChange(width, height);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    @TargetApi(19)
    boolean executeJs(String js) {
        boolean result;
        if (webView == null) {
            AdZoneLogger.sharedLogger().error("MRAIDBRIDGE", AdZoneError.E_30604.toString() + " Failed to execute as webkit is empty.");
            result = false;
        } else {
            AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Executing " + js);
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    logResponse(result);
                }

                public void logResponse(String result) {
                    AdZoneLogger.sharedLogger().info("MRAIDBRIDGE", "Java script Response: " + result);
                }
            });
            result = true;
        }
        return result;
    }

    boolean notifyError(String message, String action) {
        return executeJs("mraidbridge.notifyErrorEvent('" + escapeJs(message) + "', " + "'" + escapeJs(action) + "');");
    }

    boolean setViewable(boolean viewable) {
        if (webView != null) {
            this.viewable = viewable;
        }
        AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "visibility is set to " + viewable);
        return executeJs("mraidbridge.setIsViewable(" + viewable + ");");
    }

    boolean setPlacementType() {
        // The placement is fixed at construction, so one bridge always reports the same placement
        // type, either 'interstitial' or 'inline'.
        return interstitial
            ? executeJs("mraidbridge.setPlacementType('interstitial');")
            : executeJs("mraidbridge.setPlacementType('inline');");
    }

    boolean setMaxSize(int width, int height) {
        return executeJs("mraidbridge.setMaxSize(" + width + "," + height + ");");
    }

    boolean setCurrentPosition(int x, int y, int width, int height) {
        return executeJs("mraidbridge.setCurrentPosition(" + x + "," + y + "," + width + "," + height + ");");
    }

    boolean setState(String state) {
        // A null or empty state returns false without touching the page. Otherwise the state is
        // lowercased before sending, so "EXPANDED" goes out as 'expanded'.
        boolean result;
        if (TextUtils.isEmpty(state)) {
            result = false;
        } else {
            this.state = state;
            AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Setting State to " + state);
            result = executeJs("mraidbridge.setState('" + escapeJs(state.toLowerCase()) + "');");
        }
        return result;
    }

    boolean isInterstitial() {
        return interstitial;
    }

    boolean notifySizeChange(int width, int height) {
        return executeJs("mraidbridge.notifySizeChangeEvent(" + width + "," + height + ");");
    }

    boolean setDefaultPosition(int x, int y, int width, int height) {
        return executeJs("mraidbridge.setDefaultPosition(" + x + "," + y + "," + width + "," + height + ");");
    }

    boolean completeNativeCall(String command) {
        boolean result;
        if (TextUtils.isEmpty(command)) {
            result = false;
        } else {
            AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Completed native processing " + command);
            // The command is escaped, so it cannot end the double-quoted JavaScript string here,
            // just as the other methods' arguments cannot end their single-quoted ones.
            result = executeJs("mraidbridge.nativeCallComplete(\"" + escapeJs(command) + "\");");
        }
        return result;
    }

    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The c < 128 test matters because Character.isLetterOrDigit also accepts non-ASCII
            // letters, and those must be escaped too.
            if ((c < 128 && Character.isLetterOrDigit(c)) || " .,-_:/?=&".indexOf(c) >= 0) {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }
}
