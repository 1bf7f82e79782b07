/*
 * Keeps the activity's requested orientation from before the first change in originalOrientation,
 * applies each set of properties on top of it, and puts it back on restore, after which the next
 * change saves it afresh.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Applies a creative's MRAID orientation properties to the activity that shows the ad, and puts
 * the activity's own orientation back afterwards.
 */
class OrientationController {
    private final Activity activity;
    /**
     * Null means no properties have been applied since construction or the last restore.
     */
    private Integer originalOrientation;

    /**
     * @param activity the activity showing the ad
     * @param interstitial whether the ad fills the activity; the properties apply alike either way
     */
    OrientationController(Activity activity, boolean interstitial) {
        this.activity = activity;
    }

    boolean setOrientationProperties(boolean allowOrientationChange, ForceOrientation forceOrientation) {
        // The activity's own orientation is saved once, before the first change.
        if (originalOrientation == null) {
            originalOrientation = activity.getRequestedOrientation();
        }
        int orientation;
        // A forced orientation wins over allowOrientationChange; with NONE, (true, NONE) reapplies
        // the saved orientation and (false, NONE) gives SCREEN_ORIENTATION_LOCKED.
        if (forceOrientation == ForceOrientation.PORTRAIT) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (forceOrientation == ForceOrientation.LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (allowOrientationChange) {
            orientation = originalOrientation;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        activity.setRequestedOrientation(orientation);
        return true;
    }

    Integer getOriginalOrientation() {
        return originalOrientation;
    }

    /**
     * Called once the properties were set (getOriginalOrientation() not null).
     */
    void restoreOrientation() {
        activity.setRequestedOrientation(originalOrientation);
        // Clearing it lets a later setOrientationProperties take a fresh snapshot.
        originalOrientation = null;
    }
}
