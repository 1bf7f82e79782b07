/*
 * Wraps one Tapjoy placement for a single load. connect() posts the SDK connect to the main looper
 * and, once connected, fetches the named placement and requests its content. isReady() then
 * reports whether that content is ready, and showContent() plays it on an activity's UI thread.
 * Only for rewarded ads are the placement's show, reward and dismiss callbacks relayed to the
 * TapjoyAdListener set through setListener. A failed connect or a failed content request sets the
 * flag that hasConnectFailed() returns.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapjoyAd {
    /**
     * Volatile because the connect callback assigns it and isReady() and showContent() read it
     * from other threads; it stays null until the connection succeeds.
     */
    private volatile TJPlacement placement;
    private final String placementName;
    private final String sdkKey;
    private final Context context;
    /**
     * The default listener ignores every event, so callbacks have a target before setListener is
     * called; setListener(null) makes the callbacks skip notification through their null checks.
     */
    private TapjoyAdHolder.TapjoyAdListener listener = new TapjoyAdHolder.TapjoyAdListener() {
        @Override
        public void onShown() {

        }

        @Override
        public void onClosed(boolean success) {

        }

        @Override
        public void onDismissed() {

        }
    };
    /**
     * Set only to true, either by a failed connect or by a failed content request, and never
     * cleared, so a failed instance stays failed.
     */
    private volatile boolean connectFailed;
    /**
     * Makes connect() schedule the SDK connect at most once per instance; the calls that come
     * through TapjoyAdHolder are made while holding the holder's lock.
     */
    private boolean connectStarted;
    private final boolean rewarded;
    private final Map<String, String> params;
    private static final Logger log = LoggerFactory.getLogger(TapjoyAd.class);

    public TapjoyAd(final Context context, final String sdkKey, String placementName, final boolean rewarded, final Map<String, String> params) {
        this.rewarded = rewarded;
        this.placementName = placementName;
        this.sdkKey = sdkKey;
        this.params = params;
        this.context = context;
    }

    /**
     * Does nothing for a null activity or after the first accepted call; the flag is set before
     * the post, so a repeat call made before the post has run also returns.
     */
    public void connect(final Activity activity) {
        // The dismissal callback below also captures this handler to post the delayed close.
        final Handler handler = new MainHandler(Looper.getMainLooper());
        if (activity != null && !connectStarted) {
            connectStarted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Option table passed to Tapjoy.connect; here its only entry turns on SDK
                    // logging.
                    Hashtable<String, Object> flags = new Hashtable<>();
                    flags.put("TJC_OPTION_ENABLE_LOGGING", "true");

                    Tapjoy.connect(context, sdkKey, flags, new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            Tapjoy.setActivity(activity);

                            // This is the listener attached to the placement; it shadows the outer
                            // listener field, which the callbacks reach through
                            // TapjoyAd.this.listener.
                            TJPlacementListener listener = new TJPlacementListener() {
                                @Override
                                public void onRequestSuccess(TJPlacement tjPlacement) {

                                }

                                @Override
                                public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                                    // A failed content request is reported through the same flag
                                    // as a failed connect, so the loader's polling loop stops
                                    // early.
                                    connectFailed = true;
                                }

                                @Override
                                public void onContentReady(TJPlacement tjPlacement) {

                                }

                                @Override
                                public void onContentShow(TJPlacement tjPlacement) {
                                    if (rewarded) {
                                        // The field is read once into a local so that the null
                                        // check and the call use the same listener, even if
                                        // setListener runs in between.
                                        TapjoyAdHolder.TapjoyAdListener listener_ = TapjoyAd.this.listener;
                                        if (listener_ != null) {
                                            listener_.onShown();
                                        }
                                    }
                                }

                                @Override
                                public void onContentDismiss(TJPlacement tjPlacement) {
                                    Log.d("TapJoyLog", "content dismiss");
                                    // On dismissal onDismissed fires at once and onClosed(true)
                                    // follows 1000 ms later on the main handler, on the listener
                                    // captured here even if setListener replaces it in the
                                    // meantime.
                                    if (rewarded) {
                                        final TapjoyAdHolder.TapjoyAdListener listener_ = TapjoyAd.this.listener;
                                        if (listener_ != null) {
                                            listener_.onDismissed();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener_.onClosed(true);
                                                }
                                            }, 1000);
                                        }
                                    }
                                }

                                @Override
                                public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

                                }

                                @Override
                                public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
                                    // A reward request reports onClosed(false) for rewarded ads,
                                    // while a dismissal later reports onClosed(true).
                                    if (rewarded) {
                                        TapjoyAdHolder.TapjoyAdListener listener_ = TapjoyAd.this.listener;
                                        if (listener_ != null) {
                                            listener_.onClosed(false);
                                        }
                                    }
                                    // The action request is acknowledged to the SDK on every
                                    // reward request, whether or not the ad is rewarded.
                                    tjActionRequest.completed();
                                }
                            };


                            // Stored in the volatile field before content is requested, so
                            // isReady() can see the placement while its content loads.
                            placement = Tapjoy.getPlacement(placementName, listener);

                            // Content is requested only if the SDK still reports a connection;
                            // otherwise placement is non-null but nothing here requests its
                            // content.
                            if (Tapjoy.isConnected()) {
                                placement.requestContent();
                            }
                        }

                        @Override
                        public void onConnectFailure() {
                            connectFailed = true;
                        }
                    });
                }
            });
        }
    }

    public void setListener(TapjoyAdHolder.TapjoyAdListener listener) {
        this.listener = listener;
    }

    /**
     * False until the connect callback has created the placement, and after that it follows the
     * SDK's content-ready state.
     */
    public boolean isReady() {
        return placement != null && placement.isContentReady();
    }

    /**
     * Requires placement to be non-null, which a prior true isReady() guarantees; readiness is
     * checked again on the UI thread and the call does nothing if the content is no longer ready.
     */
    public void showContent(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (placement.isContentReady()) {
                    placement.showContent();
                }
            }
        });

    }

    public boolean hasConnectFailed() {
        return connectFailed;
    }

}
