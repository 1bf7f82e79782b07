/*
 * Stand-in for the YuMe SDK: the SDK object. Init reports success on the main looper; InitAd
 * prefetches and reports, on the main looper, ready to play (or not ready, empty cache, when a
 * test has set failLoads); ShowAd reports playing then completed. It shows nothing.
 */
package com.yume.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class YuMeSDKInterfaceImpl {

    /** Set by a test: later prefetches find no ad. */
    public static volatile boolean failLoads;

    private final Handler main = new Handler(Looper.getMainLooper());
    private YuMeAppInterface app;
    private volatile boolean adAvailable;

    public boolean YuMeSDK_Init(YuMeAdParams params, YuMeAppInterface app) {
        this.app = app;
        report(YuMeAdEvent.INIT_SUCCESS, null);
        return true;
    }

    public void YuMeSDK_InitAd() {
        final boolean fail = failLoads;
        main.post(new Runnable() {
            @Override
            public void run() {
                adAvailable = !fail;
                app.YuMeApp_EventListener(YuMeAdBlockType.PREROLL,
                        fail ? YuMeAdEvent.AD_NOT_READY : YuMeAdEvent.AD_READY_TO_PLAY,
                        fail ? YuMeAdStatus.EMPTY_AD_IN_CACHE : null);
            }
        });
    }

    public boolean YuMeSDK_IsAdAvailable() {
        return adAvailable;
    }

    public void YuMeSDK_ShowAd(FrameLayout container) {
        if (!adAvailable) return;
        adAvailable = false;
        report(YuMeAdEvent.AD_PLAYING, null);
        report(YuMeAdEvent.AD_COMPLETED, null);
    }

    /** The stand-in's ad has completed by the time anything can stop it. */
    public void YuMeSDK_StopAd() {
    }

    private void report(final YuMeAdEvent event, final YuMeAdStatus status) {
        main.post(new Runnable() {
            @Override
            public void run() {
                app.YuMeApp_EventListener(YuMeAdBlockType.PREROLL, event, status);
            }
        });
    }
}
