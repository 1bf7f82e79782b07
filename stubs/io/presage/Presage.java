/*
 * Stand-in for the Presage (Ogury) SDK: its entry point. There is nothing to set up here: the
 * interstitial (PresageInterstitial) answers on its own.
 */
package io.presage;

import android.content.Context;

public class Presage {

    /** Set by a test: later interstitial loads report no ad available. */
    public static volatile boolean failLoads;

    private static final Presage INSTANCE = new Presage();

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public void start(String key) {
    }
}
