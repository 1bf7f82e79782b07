package com.mopub.mobileads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The example's part of MoPub's mediation (MoPub itself is a stand-in here): it makes a custom
 * event from its class name, as MoPub does from its ad unit's settings, and calls it.
 */
public final class Mediation {

    private Mediation() { }

    public static CustomEventInterstitial loadInterstitial(String className, Context context,
            CustomEventInterstitial.CustomEventInterstitialListener listener, Map<String, String> serverExtras)
            throws ReflectiveOperationException {
        CustomEventInterstitial event = (CustomEventInterstitial) Class.forName(className).getDeclaredConstructor().newInstance();
        event.loadInterstitial(context, listener, new HashMap<String, Object>(), serverExtras);
        return event;
    }

    public static void show(CustomEventInterstitial event) {
        event.showInterstitial();
    }
}
