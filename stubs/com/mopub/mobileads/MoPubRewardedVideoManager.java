/*
 * Stand-in for the MoPub SDK: the static sink of rewarded-video events. Each call is handed on,
 * on the caller's thread, to the one listener that the host (the example or a test) has set.
 */
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

public class MoPubRewardedVideoManager {

    /** Receives the events; the host implements the ones it reads. */
    public interface Listener {
        default void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> c, String id) {}
        default void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) {}
        default void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> c, String id) {}
        default void onRewardedVideoClicked(Class<? extends CustomEventRewardedVideo> c, String id) {}
        default void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> c, String id) {}
        default void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> c, String id, MoPubReward reward) {}
        default void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) {}
    }

    private static final Listener NONE = new Listener() {};
    private static volatile Listener listener = NONE;

    public static void setListener(Listener l) {
        listener = l != null ? l : NONE;
    }

    /**
     * Like each method below, hands the class and network id straight to the one listener; MoPub
     * instead maps them to the matching MoPub ad unit ids and notifies its rewarded-video listener
     * with those.
     */
    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> c, String id) {
        listener.onRewardedVideoLoadSuccess(c, id);
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) {
        listener.onRewardedVideoLoadFailure(c, id, error);
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> c, String id) {
        listener.onRewardedVideoStarted(c, id);
    }

    public static void onRewardedVideoClicked(Class<? extends CustomEventRewardedVideo> c, String id) {
        listener.onRewardedVideoClicked(c, id);
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> c, String id) {
        listener.onRewardedVideoClosed(c, id);
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> c, String id, MoPubReward reward) {
        listener.onRewardedVideoCompleted(c, id, reward);
    }

    public static void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> c, String id, MoPubErrorCode error) {
        listener.onRewardedVideoPlaybackError(c, id, error);
    }
}
