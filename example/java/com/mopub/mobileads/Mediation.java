/*
 * Creates a MoPub custom event by reflection from a class name, using its no-argument constructor,
 * and drives it as MoPub's mediation would. The load calls come first, and the show calls are made
 * only after the listener reports the load. An interstitial gets an empty local-extras map. A
 * rewarded video first initializes its SDK and then loads, with both steps sharing one
 * local-extras map.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The example's part of MoPub: it makes a custom event from its class name and calls it. */
public final class Mediation {

    private Mediation() { }

    public static CustomEventInterstitial loadInterstitial(String className, Context context,
            CustomEventInterstitial.CustomEventInterstitialListener listener, Map<String, String> serverExtras)
            throws ReflectiveOperationException {
        // Throws ReflectiveOperationException when the class is missing or has no accessible
        // no-argument constructor, and ClassCastException when the class is not a
        // CustomEventInterstitial.
        CustomEventInterstitial event = (CustomEventInterstitial) Class.forName(className).getDeclaredConstructor().newInstance();
        event.loadInterstitial(context, listener, new HashMap<String, Object>(), serverExtras);
        return event;
    }

    public static void show(CustomEventInterstitial event) {
        event.showInterstitial();
    }

    public static CustomEventRewardedVideo loadRewardedVideo(String className, Activity activity,
            Map<String, String> serverExtras) throws Exception {
        CustomEventRewardedVideo event = (CustomEventRewardedVideo) Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, Object> localExtras = new HashMap<String, Object>();
        // Both calls get the same localExtras map, so whatever initialization stores in it is seen
        // by the load; initialization must run first.
        event.checkAndInitializeSdk(activity, localExtras, serverExtras);
        event.loadWithSdkInitialized(activity, localExtras, serverExtras);
        return event;
    }

    public static void show(CustomEventRewardedVideo event) {
        event.showVideo();
    }
}
