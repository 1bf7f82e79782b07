package com.welrenex.android.nativeads;

/**
 * Binds a native ad to the host's views; the tree names only the type (NoOpAdListener).
 */
public class WelreNexNativeViewBinder {
}
