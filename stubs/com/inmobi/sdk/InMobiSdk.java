/*
 * Stand-in for the InMobi SDK: its entry point. Init and the targeting settings have nothing to
 * set up here; the banner and interstitial answer on their own.
 */
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

public class InMobiSdk {

    public enum LogLevel { DEBUG }

    public enum Gender { MALE, FEMALE }

    /** Set by a test: later banner and interstitial loads fail (no fill). */
    public static volatile boolean failLoads;

    /**
     * Does nothing, so loads work without init, unlike InMobi's.
     */
    public static void init(Context context, String accountId) {
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static void setLocation(Location location) {
    }

    public static void setGender(Gender gender) {
    }
}
