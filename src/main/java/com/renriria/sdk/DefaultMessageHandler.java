/*
 * Registers nothing; register returns true for any non-null message handler and false for null,
 * leaving the handler unchanged either way.
 */
package com.renriria.sdk;

/**
 * Registers the messages that every ad's WebView takes whatever its request. The SDK's scripts
 * and creatives send none beside the mraid:// and adzone:// ones (MraidMessageHandler,
 * AdRequestMessageHandler), so there is none to register; other navigations go on in the WebView.
 */
class DefaultMessageHandler {
    private DefaultMessageHandler() { }

    static boolean register(MessageHandler messageHandler) {
        return messageHandler != null;
    }
}
