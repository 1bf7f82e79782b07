/*
 * Builds an environment, the shared engine and a controller for one placement, then starts the
 * load. Presenting opens InterstitialActivity with the same engine and controller, and cancel
 * stops the engine's work for the controller and then releases it.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.postitial.AdEngine;

import java.util.HashMap;

import welrenex.AndroidEnvironment;
import welrenex.InterstitialAdController;
import welrenex.MainThreadEventForwarder;

/**
 * An interstitial for one placement: loading starts at construction, and the listener hears
 * of it on the main thread. The engine holds the request weakly, so this object keeps it. When the
 * context is an Activity, the networks get it.
 */
public class WelreNexInterstitialAd {
    private final Context context;
    private final AdEngine engine;
    private final InterstitialAdController controller;

    public WelreNexInterstitialAd(Context context, String placementId, AdEventsListener listener) {
        this.context = context;
        if (context instanceof Activity) {
            AndroidEnvironment.setActivity((Activity) context);
        }
        AndroidEnvironment environment = new AndroidEnvironment(context);
        engine = AdEngine.getInstance(environment);
        // Events reach the host listener through MainThreadEventForwarder; the placement gets no
        // extra parameters, only an empty map.
        controller = new InterstitialAdController(environment, context, placementId,
                new MainThreadEventForwarder(listener), new HashMap<String, String>());
        engine.loadAd(controller);
    }

    public boolean isAdLoaded() {
        return engine.isAdLoaded(controller);
    }

    /**
     * Opens InterstitialActivity with the loaded ad; does nothing when no ad is loaded.
     */
    public void presentIfLoaded() {
        if (isAdLoaded()) {
            // The stored context is passed on, so a non-Activity context opens the activity in a
            // new task.
            InterstitialActivity.start(context, engine, controller);
        }
    }

    /**
     * Stops the load (the listener hears adFailedToLoad) and ends any presentation.
     */
    public void cancel() {
        engine.cancel(controller);
        // The engine is cancelled before the controller is released.
        controller.release();
    }
}
