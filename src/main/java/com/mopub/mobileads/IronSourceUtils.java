/*
 * Static helpers that pass an activity's pause and resume straight to IronSource's onPause and
 * onResume.
 */
package com.mopub.mobileads;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

class IronSourceUtils {

    static void onActivityPaused(Activity activity) {
        IronSource.onPause(activity);
    }

    static void onActivityResumed(Activity activity) {
        IronSource.onResume(activity);
    }
}
