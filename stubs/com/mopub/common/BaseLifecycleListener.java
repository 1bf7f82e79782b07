/*
 * Stand-in for the MoPub SDK: a LifecycleListener that does nothing, for subclasses to override.
 */
package com.mopub.common;

import android.app.Activity;

public class BaseLifecycleListener implements LifecycleListener {
    @Override public void onCreate(Activity activity) {}
    @Override public void onStart(Activity activity) {}
    @Override public void onPause(Activity activity) {}
    @Override public void onResume(Activity activity) {}
    @Override public void onRestart(Activity activity) {}
    @Override public void onStop(Activity activity) {}
    @Override public void onDestroy(Activity activity) {}
    @Override public void onBackPressed(Activity activity) {}
}
