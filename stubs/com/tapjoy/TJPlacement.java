/*
 * Stand-in for the Tapjoy SDK: a placement. requestContent reports, on the main looper, request
 * success then content ready (or request failure when a test has set Tapjoy.failLoads);
 * showContent reports shown, the reward for watching to the end, then dismissed. It shows nothing.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String name;
    private final TJPlacementListener listener;
    private volatile boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /**
     * Makes no connect check and fetches nothing, so content is ready at once; the SDK asks its
     * server and fails the request when it is not connected.
     */
    public void requestContent() {
        final boolean fail = Tapjoy.failLoads;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    listener.onRequestFailure(TJPlacement.this, new TJError());
                    return;
                }
                listener.onRequestSuccess(TJPlacement.this);
                contentReady = true;
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) return;
        contentReady = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                listener.onRewardRequest(TJPlacement.this, new TJActionRequest(), name, 1);
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
