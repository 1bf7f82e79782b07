/*
 * Stand-in for the Tapjoy SDK: its entry point. connect reports success on the main looper;
 * placements answer on their own (see TJPlacement).
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {

    /** Set by a test: later content requests fail. */
    public static volatile boolean failLoads;

    private static volatile boolean connected;

    /**
     * Ignores context, sdkKey and flags and never fails, where the SDK can call onConnectFailure.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public static void setActivity(Activity activity) {
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static boolean isConnected() {
        return connected;
    }
}
