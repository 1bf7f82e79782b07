package welrenex;

import com.welrenex.android.AdEventsListener;

/**
 * Would pass an AdColonyAd's events to the host listener on the provider's executor; AdColonyAd
 * offers no events yet, so there is nothing to register.
 */
public class AdColonyEventBridge {

    public AdColonyEventBridge(ContextProvider provider, AdColonyAd ad, AdEventsListener listener) {
    }
}
