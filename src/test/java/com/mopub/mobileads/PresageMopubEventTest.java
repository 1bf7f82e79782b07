/*
 * Checks how the Presage interstitial adapter turns Presage results into MoPub interstitial
 * callbacks. Presage.failLoads switches the library's loads to failing. Each load idles the main
 * looper so that callbacks posted there are recorded before the test asserts on the list.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.presage.Presage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresageMopubEventTest {

    private final List<String> events = new ArrayList<>();
    private final CustomEventInterstitial.CustomEventInterstitialListener listener =
            new CustomEventInterstitial.CustomEventInterstitialListener() {
        public void onInterstitialLoaded() { events.add("loaded"); }
        public void onInterstitialFailed(MoPubErrorCode errorCode) { events.add("failed " + errorCode); }
        public void onInterstitialShown() { events.add("shown"); }
        public void onInterstitialClicked() { events.add("clicked"); }
        public void onInterstitialDismissed() { events.add("dismissed"); }
    };

    @After
    public void tearDown() {
        // failLoads is static, so it is reset to keep later tests loading normally.
        Presage.failLoads = false;
    }

    private void load(PresageMopubEvent event, Map<String, String> server) {
        // Local extras are always empty here; only the server map changes between loads.
        event.loadInterstitial(RuntimeEnvironment.getApplication(), listener, new HashMap<String, Object>(), server);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MoPub loads and shows a Presage interstitial; each Presage answer maps to its MoPub event. */
    @Test
    public void mapsPresageEventsToMoPubAndNeedsTheKeyToStart() {
        Map<String, String> server = new HashMap<>();
        PresageMopubEvent event = new PresageMopubEvent();
        // The SDK is started once per process, so the missing key is tried first.
        load(event, server);
        assertEquals("[failed ADAPTER_CONFIGURATION_ERROR]", events.toString());
        events.clear();

        server.put("key", "test-key");
        load(event, server);
        // Idling after the show runs both the shown and the dismissed callbacks.
        event.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded, shown, dismissed]", events.toString());
        events.clear();

        // Shown already: not ready for another show.
        event.showInterstitial();
        // The second show fails as INTERNAL_ERROR. Presage error code 3 also maps to
        // INTERNAL_ERROR.
        event.onAdError(3);
        Presage.failLoads = true;
        // The SDK was already started, so this keyless load goes on to Presage, and its forced
        // failure maps to NO_FILL.
        load(new PresageMopubEvent(), new HashMap<String, String>());
        assertEquals("[failed INTERNAL_ERROR, failed INTERNAL_ERROR, failed NO_FILL]", events.toString());
    }
}
