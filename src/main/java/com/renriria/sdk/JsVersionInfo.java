/*
 * Reports a fixed version string; the class cannot be instantiated.
 */
package com.renriria.sdk;

/**
 * Version of the scripts bundled with the SDK (res/raw mraid.js and fm.js).
 */
class JsVersionInfo {
    private JsVersionInfo() { }

    static String getVersion() {
        return "1.0.0";
    }
}
