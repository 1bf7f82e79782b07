/*
 * Adapts the AppTracker SDK's in-app module to MoPub's custom interstitial contract.
 * loadInterstitial checks for an api_key and installs a module listener. It starts an AppTracker
 * session once for all instances through the static sessionStarted flag, then caches the "inapp"
 * module, which showInterstitial later displays. AppTracker's module callbacks are posted to a
 * Handler and forwarded to the stored MoPub listener, and onInvalidate removes the module
 * listener.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;

import java.util.Map;

public class AppTrackerInterstitial extends CustomEventInterstitial {

    private static final String TAG = "AppTrackerInterstitial";

    private static final String API_KEY = "api_key";
    private static final String LOCATION_CODE = "inapp";

    private Context mContext;
    /**
     * Bound to the looper of the thread that constructs the adapter; each module callback is
     * posted through it, so MoPub's listener runs on that thread.
     */
    private Handler mHandler = new Handler();
    private CustomEventInterstitialListener mInterstitialListener;

    private String mApiKey;

    /**
     * Static, so only the first load that passes the api_key check starts a session; later loads,
     * even with a different api_key, reuse that session.
     */
    private static boolean sessionStarted = false;


    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mInterstitialListener = customEventInterstitialListener;

        // A missing or empty api_key fails at once with ADAPTER_CONFIGURATION_ERROR, before any
        // AppTracker call.
        if (TextUtils.isEmpty(serverExtras.get(API_KEY))) {
            Log("loadInterstitial invalid apikey - onInterstitialFailed");
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mApiKey = serverExtras.get(API_KEY);
        mContext = context;

        // Set through a static AppTracker call before caching, so the instance that loaded most
        // recently receives all module callbacks.
        AppTracker.setModuleListener(new AppTrackerAppModuleListener());

        if (!sessionStarted) {
            AppTracker.setFramework("mopub");
            AppTracker.startSession(mContext, mApiKey);
            sessionStarted = true;
        }

        AppTracker.loadModuleToCache(mContext, LOCATION_CODE);
    }

    @Override
    protected void onInvalidate() {
        AppTracker.setModuleListener(null);
    }

    @Override
    protected void showInterstitial() {
        // Displays the module cached under the same location code; the display itself is reported
        // later through onModuleLoaded.
        AppTracker.loadModule(mContext, LOCATION_CODE);
    }


    private class AppTrackerAppModuleListener implements AppModuleListener {

        @Override
        public void onModuleCached(String location) {
            Log("AppTracker Ad available - trigger onInterstitialLoaded");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInterstitialListener.onInterstitialLoaded();
                }


            });
        }

        @Override
        public void onModuleClicked(String location) {
            Log("AppTracker Ad clicked - trigger onInterstitialClicked");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInterstitialListener.onInterstitialClicked();
                }


            });
        }


        @Override
        public void onModuleClosed(String location, boolean completed) {
            Log("AppTracker Ad closed - trigger onInterstitialDismissed");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInterstitialListener.onInterstitialDismissed();
                }


            });
        }


        @Override
        public void onModuleFailed(String location, String error, boolean cached) {
            // Every module failure is reported as NO_FILL, whatever its error text or cached flag.
            Log("AppTracker Ad failed to load - trigger onInterstitialFailed");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
                }


            });
        }


        @Override
        public void onModuleLoaded(String location) {
            // Forwarded as onInterstitialShown, since this callback marks the module being
            // displayed.
            Log("AppTracker Ad displayed - trigger onInterstitialShown");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mInterstitialListener.onInterstitialShown();
                }


            });
        }

    }

    /**
     * Shorthand that logs at debug level under this class's TAG.
     */
    private void Log(String message) {
        Log.d(TAG, message);
    }
}
