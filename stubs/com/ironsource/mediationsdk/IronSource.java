/*
 * Stand-in for the IronSource SDK: the Activity pause and resume hooks, which have nothing to do
 * here.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
