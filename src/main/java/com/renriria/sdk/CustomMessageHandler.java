/*
 * Registers nothing; register only reports true when both the message handler and the request are
 * non-null, and false otherwise.
 */
package com.renriria.sdk;

/**
 * Registers the creative's custom messages for its request. The SDK's creatives send none beside
 * the mraid:// and adzone:// ones (MraidMessageHandler, AdRequestMessageHandler), so there is
 * none to register.
 */
class CustomMessageHandler {
    private CustomMessageHandler() { }

    static boolean register(MessageHandler messageHandler, AdRequest adRequest) {
        return messageHandler != null && adRequest != null;
    }
}
