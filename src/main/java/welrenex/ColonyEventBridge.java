/*
 * Takes a provider, an ad and a listener but keeps none of them, so building one has no effect.
 */
package welrenex;

import com.welrenex.android.AdEventsListener;

/**
 * Would pass a ColonyAd's events to the host listener on the provider's executor; ColonyAd
 * offers no events yet, so there is nothing to register.
 */
public class ColonyEventBridge {

    public ColonyEventBridge(ContextProvider provider, ColonyAd ad, AdEventsListener listener) {
    }
}
