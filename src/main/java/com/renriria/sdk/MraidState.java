/*
 * Two MRAID states an ad's WebView can be in.
 */
package com.renriria.sdk;

/**
 * MRAID state of an ad's WebView; MraidBridge hands the creative its lowercased name.
 */
enum MraidState {
    DEFAULT, EXPANDED
}
