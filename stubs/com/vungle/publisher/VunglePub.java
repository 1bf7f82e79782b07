/*
 * Stand-in for the Vungle SDK: the SDK singleton. init reports success on the main looper and
 * then loads the placements given to it; a load reports the placement's availability on the main
 * looper (available, or not when a test has set failLoads); playAd reports start, then an end
 * watched to the end. It shows nothing.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VunglePub {

    /** Set by a test: later loads report the placement not available. */
    public static volatile boolean failLoads;

    private static final VunglePub INSTANCE = new VunglePub();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdConfig globalAdConfig = new AdConfig();
    private final List<VungleAdEventListener> listeners = new ArrayList<>();
    private final Set<String> playable = ConcurrentHashMap.newKeySet();

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * appId is ignored and init never fails, where the SDK can report onFailure.
     */
    public void init(Context context, String appId, final String[] placementIds, final VungleInitListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
                for (String placementId : placementIds) {
                    loadAd(placementId);
                }
            }
        });
    }

    public synchronized void clearAndSetEventListeners(VungleAdEventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public synchronized void clearEventListeners() {
        listeners.clear();
    }

    private synchronized List<VungleAdEventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    public void loadAd(final String placementId) {
        final boolean available = !failLoads;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (available) playable.add(placementId);
                for (VungleAdEventListener l : listeners()) {
                    l.onAdAvailabilityUpdate(placementId, available);
                }
            }
        });
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    /**
     * config is ignored and every play reports a successful view with no click, where the SDK
     * reports what the viewer did.
     */
    public void playAd(final String placementId, AdConfig config) {
        final boolean ready = playable.remove(placementId);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (VungleAdEventListener l : listeners()) {
                    if (!ready) {
                        l.onUnableToPlayAd(placementId, "no ad loaded");
                        continue;
                    }
                    l.onAdStart(placementId);
                    l.onAdEnd(placementId, true, false);
                }
            }
        });
    }

    public boolean isAdPlayable(String placementId) {
        return playable.contains(placementId);
    }
}
