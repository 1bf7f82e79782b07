/*
 * Implements the native side of MRAID for one ad: it registers command callbacks under the "mraid"
 * scheme, reacts to page loads, and drives MraidBridge to push state, sizes and events back into
 * the page. register creates the instance, stores it as a tag on the ad view and wires up the
 * commands. injectMraidScript serves mraid.js; once the file is delivered, it finds the instance
 * through that tag and marks it ready, and page load sends the initial MRAID state only if that
 * flag is set. Expand and close move the WebView between its original parent and a full-screen
 * layout.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

class MraidMessageHandler {
    private Activity activity;
    private AdRequest adRequest;
    /**
     * Holds the creative's last custom-close choice; when true, the SDK's own close button stays
     * hidden.
     */
    private boolean useCustomClose = false;
    /**
     * Set only by the mraid.js delivery callback in injectMraidScript. handlePageLoad sends no
     * MRAID events while it is false.
     */
    private boolean mraidReady;
    private CountDownTimer closeButtonTimer;
    /**
     * originalWidth and originalHeight are captured on the first expand only, so repeated expands
     * keep the banner's values for closeExpandedView to restore.
     */
    private int originalWidth;
    private int originalHeight;
    private MraidBridge mraidBridge;
    private OrientationController orientationHandler;
    /**
     * Non-null while the ad is shown full screen; closeExpandedView and reset set it back to null.
     */
    private RelativeLayout expandedLayout;
    private ViewGroup.LayoutParams originalLayoutParams;
    private ViewGroup expandedContainer;

    private MraidMessageHandler(@NonNull MraidBridge bridge, @NonNull AdRequest adRequest) {
        this.mraidBridge = bridge;
        this.adRequest = adRequest;
        // Orientation control is enabled only when the context is itself an Activity. A wrapped
        // context leaves orientationHandler null, and setOrientationProperties commands then get
        // no reply.
        if (this.adRequest.getAdView().getContext() instanceof Activity) {
            this.activity = (Activity) this.adRequest.getAdView().getContext();
            this.orientationHandler = new OrientationController(this.activity, mraidBridge.isInterstitial());
        } else {
            this.orientationHandler = null;
        }
        this.mraidReady = false;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity turns up. It returns null when the view is
     * null or the chain ends at a context that is not a wrapper.
     */
    private Activity findActivity(View ad) {
        if (ad == null) {
            return null;
        }
        Context context = ad.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static boolean isFullscreenOrUntagged(WebView ad) {
        if (ad == null) {
            return false;
        }
        AdZoneExpandableType size = (AdZoneExpandableType) ad.getTag(R.id.FM_WebViewSize);
        MraidState state = (MraidState) ad.getTag(R.id.FM_MRAIDState);
        return size == null || state == MraidState.EXPANDED;
    }

    static boolean register(final MessageHandler messageHandler, AdRequest adRequest) {
        boolean result = false;
        if (messageHandler == null) {
            AdZoneLogger.sharedLogger().info("MRAIDMessageHandler", "Failed to register MRAID handler, empty message handler.");
        } else if (adRequest == null) {
            AdZoneLogger.sharedLogger().info("MRAIDMessageHandler", "Failed to register Acme handler, empty ad request.");
        } else {
            final MraidMessageHandler handler = new MraidMessageHandler(new MraidBridge(adRequest.adView, messageHandler.isInterstitial()), adRequest);
            // The mraid.js delivery callback uses this tag to reach this instance from the WebView
            // alone.
            adRequest.adView.setTag(R.id.FM_MRAIDHandler, handler);

            Map<String, BiCallback> handlers = new HashMap<>();
            handlers.put("usecustomclose", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handleUseCustomClose(view, data);
                }
            });

            handlers.put("close", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handleClose(view, data);
                }
            });

            handlers.put("open", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handleOpen(view, data);
                }
            });

            handlers.put("expand", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handleExpand(view, data);
                }
            });

            handlers.put("playVideo", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handlePlayVideo(data);
                }
            });

            handlers.put("storePicture", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handleStorePicture(data);
                }
            });

            handlers.put("createCalendarEvent", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handleCreateCalendarEvent(data);
                }
            });

            // Fallback for any command without its own handler
            handlers.put("*", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handleUnknownMessage(data);
                }
            });

            handlers.put("setOrientationProperties", new BiCallback<WebView, Uri>() {
                @Override
                public void call(WebView view, Uri data) {
                    handler.handleSetOrientationProperties(data);
                }
            });
            messageHandler.registerHandlers("mraid", handlers);
            // MessageHandler invokes this on every page load, and the boolean from handlePageLoad
            // is discarded here.
            messageHandler.addPageLoadListener(new BiCallback<WebView, Uri>() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void call(WebView view, Uri url) {
                    AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Page Loaded for MRAID message handler " + url);

                    handler.handlePageLoad(view, url);
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Returns false only for a null loader. The callback runs later, when the interceptor serves
     * mraid.js. A missing or wrong tag makes the assignment throw, which is caught and logged, so
     * mraidReady stays false.
     */
    static boolean injectMraidScript(ResourceInterceptor loader) {
        boolean result;
        if (loader == null) {
            result = false;
        } else {
            loader.addResource("/mraid.js", R.raw.mraid, new ValueCallback<WebView>() {
                @Override
                public void onReceiveValue(WebView webView) {
                    onMraidInjected(webView);
                }

                public void onMraidInjected(WebView webView) {
                    try {
                        ((MraidMessageHandler) webView.getTag(R.id.FM_MRAIDHandler)).mraidReady = true;
                        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "mraid bridge available.");
                    } catch (Exception e) {
                        AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to notify mraid injection " + e.toString());
                    }
                }
            });
            result = true;
        }
        return result;
    }

    private boolean handlePageLoad(WebView webView, Uri url) {
        boolean result = false;
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "handlePageLoad for Ad " + url + ", ");
        if (webView == null) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to load page on empty Ad view ");
        } else {
            // The getter's value is treated as the start time, and the field is overwritten with
            // the elapsed milliseconds. For example, a start of 1000 and a current time of 1450
            // store 450.
            adRequest.timeToLoadCreativeIntoWebview = System.currentTimeMillis() - adRequest.getTimeToLoadCreativeIntoWebview();
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Metrics: time to load creative into webview " + adRequest.timeToLoadCreativeIntoWebview + " milliseconds.");

            // A preloaded ad is only rendered here; MRAID setup waits for a later page load.
            if (adRequest.getAdRequestState() == AdRequest.AdZoneAdRequestState.PRELOAD) {
                adRequest.renderAd();
                result = true;
            } else if (!mraidReady) {
                AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", AdZoneError.E_30604.toString() + ", Failed to notify mraid events as mraid bridge is not available ");
            } else {
                // State, sizes and placement are sent before fireReady so the creative can read
                // them when its ready handler runs.
                mraidBridge.setState("default");
                webView.setTag(R.id.FM_MRAIDState, MraidState.DEFAULT);

                try {
                    DisplayMetrics displayMetrics = webView.getContext().getResources().getDisplayMetrics();
                    // The screen size is converted to dips before sending. A failure is logged,
                    // and setup still goes on to ready and viewable.
                    notifySizeChange(FMSDKUtils.convertToDips(displayMetrics.widthPixels, displayMetrics), FMSDKUtils.convertToDips(displayMetrics.heightPixels, displayMetrics));
                } catch (Exception e) {
                    AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604.toString() + " Failed to notify on screen size " +  e.getLocalizedMessage());
                }

                mraidBridge.setPlacementType();
                mraidBridge.fireReady();
                mraidBridge.setViewable(true);

                adRequest.timeToDisplayAd = System.currentTimeMillis() - adRequest.getTimeToDisplayAd();
                AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Metrics: time to Show Ad " + adRequest.timeToDisplayAd + " milliseconds.");
                result = true;
            }
        }
        return result;
    }

    private void handleClose(WebView webView, Uri url) {
        // Interstitials acknowledge the command and then finish their Activity. Inline ads
        // collapse first and acknowledge the command even when there was nothing to collapse.
        if (mraidBridge.isInterstitial()) {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Closing Interstitial ");
            try {
                mraidBridge.completeNativeCall(url.getHost());
                if (webView.getContext() instanceof Activity) {
                    Activity a = (Activity) webView.getContext();
                    a.finish();
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604.toString() + " Failed to close Interstitial Activity.");
            }
        } else {
            closeExpandedView(webView, url);
            mraidBridge.completeNativeCall(url.getHost());
        }
    }

    private void handlePlayVideo(Uri url) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "playVideo - url = " + url.getQueryParameter("url"));
        mraidBridge.completeNativeCall(url.getHost());
    }

    /**
     * The target comes from the "url" query parameter and opens through ACTION_VIEW in the
     * Activity found by findActivity; nothing opens if none is found. Any failure is logged, but
     * the click is reported to the listener and the command acknowledged either way.
     */
    private void handleOpen(WebView webView, Uri url) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url.getQueryParameter("url")));
            Activity activity = findActivity(webView);
            if (activity != null) {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", e.toString());
        }
        if (adRequest.adRequestListener != null) {
            adRequest.adRequestListener.OnClicked(adRequest);
        }
        mraidBridge.completeNativeCall(url.getHost());
    }

    /**
     * Only non-rewarded interstitials get the SDK close button here. Rewarded and inline ads leave
     * it hidden and return false.
     */
    private boolean enableCloseButton() {
        boolean enabled = false;
        try {
            if (mraidBridge.isInterstitial()) {
                if (adRequest.getAdType() == AdRequest.AdType.REWARDED) {
                    AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Delay displaying Close button for rewarded Ad.");
                } else {
                    adRequest.showCloseButton();
                    AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Close button from Ad enabled");
                    enabled = true;
                }
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to enable close button " + e.getMessage());
        }
        return enabled;
    }

    private void handleStorePicture(Uri url) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "storePicture - url = " + url.getQueryParameter("url"));
        mraidBridge.completeNativeCall(url.getHost());
    }

    /**
     * Refused with an error for interstitials and for views whose context is not an Activity.
     * Otherwise the WebView leaves its parent and fills a gray RelativeLayout added to the
     * Activity's content view, with the close button in the top-right corner.
     */
    private void handleExpand(final WebView webView, final Uri url) {
        if (mraidBridge.isInterstitial()) {
            mraidBridge.notifyError("Invalid Command", "expand");
        } else {
            DisplayMetrics displayMetrics = webView.getResources().getDisplayMetrics();
            if (!(webView.getContext() instanceof Activity)) {
                mraidBridge.notifyError("Invalid Command", "expand");
            } else {
                activity = (Activity) webView.getContext();
                // An expand while already expanded keeps the banner's own container and size.
                if (expandedLayout == null) {
                    // If the WebView has no parent, nothing is detached here and closeExpandedView
                    // has no parent to reattach it to.
                    expandedContainer = (ViewGroup) webView.getParent();

                    originalLayoutParams = adRequest.adView.getLayoutParams();
                    originalWidth = webView.getWidth();
                    originalHeight = webView.getHeight();
                }

                if (expandedContainer != null) {
                    expandedContainer.removeView(webView);
                }

                if (expandedLayout == null) {
                    expandedLayout = new RelativeLayout(webView.getContext());
                } else {
                    // On a repeat expand, the WebView and close button are still children of this
                    // layout. Clearing the layout and detaching it from its parent lets all three
                    // be added again below without an already-has-parent error.
                    expandedLayout.removeAllViews();
                    if (expandedLayout.getParent() != null) {
                        ((ViewGroup) expandedLayout.getParent()).removeView(expandedLayout);
                    }
                }

                expandedLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                expandedLayout.setBackgroundColor(Color.LTGRAY);
                expandedLayout.setVisibility(View.VISIBLE);

                // The button is hidden while it is moved and re-laid out. updateCloseButton then
                // decides whether to show it, depending on the custom-close flag.
                adRequest.hideCloseButton();

                RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int) webView.getContext().getResources().getDimension(R.dimen.closeButtonWidth), (int) webView.getContext().getResources().getDimension(R.dimen.closeButtonHeight));
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                int margin = (int) webView.getContext().getResources().getDimension(R.dimen.closeButtonMargin);

                closeParams.setMargins(margin, margin, margin, margin);
                adRequest.getCloseImageButton().setLayoutParams(closeParams);

                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                adParams.topMargin = 0;
                adParams.leftMargin = 0;

                webView.setVisibility(View.VISIBLE);
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(expandedLayout);
                webView.setLayoutParams(adParams);

                expandedLayout.addView(webView);
                expandedLayout.addView(adRequest.getCloseImageButton());
                useCustomClose = shouldUseCustomClose(url);
                // The listener keeps this expand's view and URL, so a tap takes the same collapse
                // path as an MRAID close command.
                adRequest.getCloseImageButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handleClose(webView, url);
                    }
                });
                adRequest.updateCloseButton(!useCustomClose);
                mraidBridge.setState(MraidState.EXPANDED.toString());
                webView.setTag(R.id.FM_MRAIDState, MraidState.EXPANDED);

                mraidBridge.completeNativeCall(url.getHost());
                // Reports the whole screen in dips, at position 0,0, as the new screen size, max
                // size and current position, then fires the size-change event.
                mraidBridge.updateLayout(0, 0, FMSDKUtils.convertToDips(displayMetrics.widthPixels, displayMetrics), FMSDKUtils.convertToDips(displayMetrics.heightPixels, displayMetrics));

                if (adRequest.adRequestListener != null) {
                    adRequest.adRequestListener.OnExpanded(adRequest);
                }
            }
        }
    }

    private void handleCreateCalendarEvent(Uri url) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "createCalendarEvent - url = " + url.getQueryParameter("url"));
        mraidBridge.completeNativeCall(url.getHost());
    }

    /**
     * The choice is always recorded, but the visible button changes only for an expanded or
     * untagged view. Failures are reported back to the page through notifyError.
     */
    private void handleUseCustomClose(WebView webView, Uri url) {
        if (url == null) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed to execute useCustomCloseMessage, empty command");
        } else {
            try {
                useCustomClose = shouldUseCustomClose(url);
                if (isFullscreenOrUntagged(webView)) {
                    adRequest.updateCloseButton(!useCustomClose);
                }
                mraidBridge.completeNativeCall(url.getHost());
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed to execute useCustomCloseMessage command " + e.getMessage());
                mraidBridge.notifyError("Failed to execute use custom close ", url.getHost());
            }
        }
    }

    private void handleUnknownMessage(Uri url) {
        AdZoneLogger.sharedLogger().warning("MRAIDMessageHandler", "Unknown Message: " + url.toString());
        mraidBridge.completeNativeCall(url.getHost());
    }

    /**
     * If the ad view is neither expanded nor untagged, the page gets an error naming the full URL.
     * With no orientation controller nothing is sent, and the command is acknowledged only when
     * the controller accepts the properties.
     */
    private void handleSetOrientationProperties(Uri url) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "setOrientationProperties: " + url.toString());
        if (!isFullscreenOrUntagged(adRequest.adView))
        {
            mraidBridge.notifyError("not in fullscreen mode", url.toString());
        } else if (orientationHandler != null) {
            boolean allowOrientationChange = allowOrientationChange(url);
            ForceOrientation forceOrientation = parseForceOrientation(url);
            if (orientationHandler.setOrientationProperties(allowOrientationChange, forceOrientation)) {
                mraidBridge.completeNativeCall(url.getHost());
            }
        }
    }

    /**
     * Cancels any pending close-button timer and forgets the expanded layout and saved layout
     * params, so the next expand captures fresh values.
     */
    void reset() {
        try {
            if (closeButtonTimer != null) {
                closeButtonTimer.cancel();
                closeButtonTimer = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30700 + " Failed to clear close button timer, " + e.getMessage());
        }

        if (expandedLayout != null) {
            expandedLayout = null;
        }
        originalLayoutParams = null;
    }

    void setViewable(boolean visible) {
        mraidBridge.setViewable(visible);
    }

    /**
     * Returns false without sending anything when the request or its view is null. Positions come
     * from getLocationOnScreen. Interstitials report the given size everywhere; inline ads send it
     * only as screen and max size and use the ad view's current width and height for position and
     * size change.
     */
    boolean notifySizeChange(int width, int height) {
        boolean result = true;
        if (adRequest == null || adRequest.adView == null) {
            result = false;
        } else {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Notify mraid bridge for size change  Weight = " + width + " Height = " + height);
            int[] location = new int[2];
            adRequest.adView.getLocationOnScreen(location);

            if (mraidBridge.isInterstitial()) {
                mraidBridge.setScreenSize(width, height);
                mraidBridge.setMaxSize(width, height);
                mraidBridge.setDefaultPosition(location[0], location[1], width, height);
                mraidBridge.setCurrentPosition(location[0], location[1], width, height);

                mraidBridge.notifySizeChange(width, height);
            } else {
                mraidBridge.setScreenSize(width, height);
                mraidBridge.setMaxSize(width, height);
                mraidBridge.setCurrentPosition(location[0], location[1], adRequest.adView.getWidth(), adRequest.adView.getHeight());
                mraidBridge.setDefaultPosition(location[0], location[1], adRequest.adView.getWidth(), adRequest.adView.getHeight());

                mraidBridge.notifySizeChange(adRequest.adView.getWidth(), adRequest.adView.getHeight());
            }
        }
        return result;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean shouldUseCustomClose(Uri uri) {
        boolean usecustomclose = false;
        if (uri != null) {
            String shouldUseCustomClose = uri.getQueryParameter("shouldUseCustomClose");
            // Only the exact lowercase "true" counts; "TRUE", "1" or a missing parameter give
            // false.
            if (shouldUseCustomClose != null && shouldUseCustomClose.equals("true")) {
                usecustomclose = true;
            }
        }
        return usecustomclose;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean closeExpandedView(WebView webView, Uri url) {
        boolean result;
        try {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Closing expanded view " + url.getHost());
            // Returns false when the view is neither expanded nor untagged or no expanded layout
            // exists, so a close without an earlier expand changes nothing.
            if (!isFullscreenOrUntagged(webView) || expandedLayout == null) {
                result = false;
            } else {
                if (orientationHandler != null) {
                    // Orientation is restored only if the controller recorded an original one
                    // earlier.
                    if (orientationHandler.getOriginalOrientation() != null) {
                        orientationHandler.restoreOrientation();
                    }
                }
                ViewGroup viewGroup = ((ViewGroup) activity.findViewById(android.R.id.content));
                if (viewGroup != null) {
                    viewGroup.removeView(expandedLayout);
                }
                expandedLayout.removeView(webView);
                expandedLayout.removeView(adRequest.getAdView());
                expandedLayout.removeAllViews();
                expandedLayout = null;
                adRequest.hideCloseButton();
                // The saved params get the pre-expand pixel size back. The same params are used to
                // reattach the WebView to its original parent.
                if (originalLayoutParams != null) {
                    originalLayoutParams.height = originalHeight;
                    originalLayoutParams.width = originalWidth;
                    webView.setLayoutParams(originalLayoutParams);
                    webView.setVisibility(View.VISIBLE);
                }
                if (expandedContainer != null) {
                    expandedContainer.addView(webView, originalLayoutParams);
                }

                mraidBridge.setState("default");
                webView.setTag(R.id.FM_MRAIDState, MraidState.DEFAULT);
                if (adRequest.adRequestListener != null) {
                    adRequest.adRequestListener.OnCollapsed(adRequest);
                }
                result = true;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed while closing expanded view " + e.getMessage());
            result = false;
        }
        return result;
    }

    boolean isUseCustomClose() {
        return useCustomClose;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean allowOrientationChange(Uri uri) {
        boolean orientationChange = false;
        if (uri != null) {
            String allowOrientationChange = uri.getQueryParameter("allowOrientationChange");
            // Uses the same exact-match rule as shouldUseCustomClose.
            if (allowOrientationChange != null && allowOrientationChange.equals("true")) {
                orientationChange = true;
            }
        }
        return orientationChange;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    ForceOrientation parseForceOrientation(Uri url) {
        ForceOrientation orientation;
        // A null URL gives NONE; otherwise ForceOrientation.NONE.parse interprets the parameter.
        if (url == null) {
            orientation = ForceOrientation.NONE;
        } else {
            String forceOrientation = url.getQueryParameter("forceOrientation");
            orientation = ForceOrientation.NONE.parse(forceOrientation);
        }
        return orientation;
    }

    boolean startCloseButtonTimer() {
        boolean started;
        // Runs only for an expanded or untagged ad view. A running timer is cancelled first so a
        // restart never leaves two pending. After 6000 ms onFinish calls enableCloseButton; the
        // 750 ms ticks do nothing.
        if (!isFullscreenOrUntagged(adRequest.adView)) {
            started = false;
        } else {
            if (closeButtonTimer != null) {
                closeButtonTimer.cancel();
            }
            closeButtonTimer = new CountDownTimer(6 * 1000, 750) {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onFinish() {
                    enableCloseButton();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
            started = true;
        }
        return started;
    }
}
