/*
 * Drives one ad request through its life. The constructor checks its inputs, sets up the given
 * WebView and a close button, and registers the request with AdZone. requestAd fetches a response
 * through NetworkConnector and passes valid HTML to the subclass's renderAd; any failure goes
 * through fail, which notifies the listener, calls clear and unregisters. The state in
 * AdZoneAdRequestState changes under the instance lock, and canShow reads it to decide whether
 * Show may go ahead. After initForOrientation, each configuration broadcast schedules a delayed
 * task that sends the new screen size in dips to the MRAID handler kept on the view's tag.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base class of an ad request.
 */
public abstract class AdRequest {

    private static final String LogTag = "AdRequest";

    /**
     * Set to null by clear, so every method that runs after a failure or cleanup has to check for
     * null or catch the resulting exception.
     */
    protected WebView adView;
    protected final String adUnitID;
    protected AdRequestListener adRequestListener;
    /**
     * Held weakly so that the request does not keep the view's Context alive; clear sets the
     * reference itself to null.
     */
    protected WeakReference<Context> mContext;
    protected String adZoneAdResponse;
    protected boolean validResponse = false;
    /**
     * Written only through changeState and read by getAdRequestState under the instance lock; a
     * new request starts in DEFAULT, and requestAd acts only in that state.
     */
    protected AdZoneAdRequestState adRequestState = AdZoneAdRequestState.DEFAULT;
    protected AdType adType = AdType.EXPANDABLE;
    private boolean backPressEnabled = true;
    /**
     * The network task that NetworkConnector returns; clear cancels it with interruption, so a
     * response still in flight after cleanup is dropped.
     */
    private AsyncTask adRequestTask;
    protected ImageView closeImageButton;

    /**
     * Stays at zero unless a subclass assigns it; getTimeToDisplayAd only reports it.
     */
    protected long timeToDisplayAd = 0;
    /**
     * Holds two meanings in turn: requestAd stores a start timestamp here, and notifyAdLoaded then
     * replaces it with the elapsed milliseconds.
     */
    protected long timeToNotifyOnAdLoaded = 0;
    /**
     * Holds the wall-clock moment just before load hands HTML to the WebView, not a duration.
     */
    protected long timeToLoadCreativeIntoWebview = 0;
    /**
     * Random UUID set once in the constructor; clear never resets it, so getIdentifier stays valid
     * after cleanup.
     */
    private UUID identifier;
    /**
     * Starts at 0, the int default, and is compared with the display rotation on each
     * configuration broadcast; it only decides whether a rotation change is logged.
     */
    private int lastRotation;
    /**
     * Single-thread scheduler created by initForOrientation; scheduleOrientationTask does nothing
     * while it is null, and clear shuts it down and sets it to null.
     */
    private ScheduledExecutorService orientationExecutor;
    /**
     * Handle of the pending delayed orientation task, kept so that a newer broadcast or clear can
     * cancel it.
     */
    private ScheduledFuture<?> orientationFuture;
    private OrientationTask orientationTask;
    /**
     * At most one receiver is kept: registering again first unregisters the old one.
     */
    private OrientationReceiver configChangeReceiver;

    /**
     * Ad Type
     */
    public enum AdType {
        /**
         * toString returns the label, not the constant name, so INTERSTITIAL prints as
         * "Interstitial".
         */
        EXPANDABLE("Expandable"), INTERSTITIAL("Interstitial"), REWARDED("Rewarded");

        private final String label;

        AdType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Build Ad Request
     */
    AdRequest(WebView adView, String adUnitId, AdRequestListener adRequestListener) {
        // Assigned first because the field is final; if any of the checks below throws, the object
        // is never published.
        this.adUnitID = adUnitId;

        // The API level is checked before the arguments, so on an older device the constructor
        // throws UnsupportedOperationException even if the view or ad unit is invalid.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AdZoneLogger.sharedLogger().debug(LogTag, "Failed to load ad with error: " + AdZoneError.E_30404.toString());
            throw new UnsupportedOperationException();
        }

        if (adView == null) {
            throw new IllegalArgumentException("Cannot build ad request for an empty View");
        }

        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("Cannot build ad request for an empty Ad Unit");
        }

        // The order below matters: the context comes from adView, registration publishes this
        // request, and setupWebView and initCloseButton both dereference adView. The boolean from
        // setupWebView is ignored, so a settings failure is only logged.
        this.adView = adView;
        mContext = new WeakReference<>(this.adView.getContext());

        this.adRequestListener = adRequestListener;

        // assign identifier to the request
        identifier = UUID.randomUUID();

        // let's register the request
        AdZone.registerRequest(this);

        // set-up web view
        setupWebView();

        // initialize close button
        initCloseButton();
    }

    /**
     * Show Ad
     */
    public abstract boolean Show();
    protected  abstract void renderAd();

    // protected methods
    protected void requestAd() {

        // start timer
        timeToNotifyOnAdLoaded = System.currentTimeMillis();

        // A repeated call is ignored once the state has left DEFAULT, although the timer above is
        // restarted anyway. A failed or shown request cannot be re-requested, because clear does
        // not reset the state.
        if (adRequestState == AdZoneAdRequestState.DEFAULT) {

            // set the request state to loading
            changeState(AdZoneAdRequestState.LOADING);

            try {
                // The host is loaded from configuration only when it is missing, because
                // buildAdUrl puts it into the URL.
                if (TextUtils.isEmpty(AdZone.getHost())) {
                    AdZone.loadHostConfig(adView.getContext());
                }
                // The callback passes control to handleAdResponse, which either fails the request
                // or calls renderAd.
                adRequestTask = NetworkConnector.getNetworkResponse(buildAdUrl().toString(),
                        new NetworkConnector.ResponseListener() {
                            @Override
                            public void onResponse(boolean success, String adZoneAdResponse) {
                                handleAdResponse(success, adZoneAdResponse);
                            }
                        });
            } catch (Exception e) {
                // Catches any exception from host loading, URL building or the network call, and
                // reports it through fail, which also clears the request.
                AdZoneLogger.sharedLogger().error(LogTag, "Failed to load Ad");
                fail(AdZoneError.E_30403);
            }
        }
    }

    /**
     * Turns off file and content URL access for the ad WebView; it is called from
     * initWebViewSettings after the other settings.
     */
    private void disableFileAccess(WebSettings webSettings) {
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * With a null response the ad server URL is loaded straight into the WebView; otherwise the
     * HTML response is loaded with a viewport tag in front of it. Exceptions come from buildAdUrl
     * only on the null path.
     */
    protected void load(String response) throws URISyntaxException,
            UnsupportedEncodingException {

        if (adView == null) {
            AdZoneLogger.sharedLogger().error(LogTag, AdZoneError.E_30500 + " Failed to show ad on empty Ad view.");
            return;
        }

        // enable timers
        AdZoneLogger.sharedLogger().debug(LogTag, "Enable webview timers for AdZone Ads.");
        // WebView timers apply to every WebView in the process, and stripWebView may have paused
        // them, so they are resumed before any content loads.
        adView.resumeTimers();
        if (response == null) {
            final String adUrl = String.valueOf(buildAdUrl());
            adView.loadUrl(adUrl);
        } else {
            timeToLoadCreativeIntoWebview = System.currentTimeMillis();
            adView.loadDataWithBaseURL("https://adzone.example",
                    addViewportMeta(response), "text/html", "UTF-8", null);
        }
        // Reverses the onPause that stripWebView calls on this view.
        adView.onResume();
    }

    /**
     * Synchronized so that getAdRequestState and other locked readers see a consistent value.
     */
    protected void changeState(AdZoneAdRequestState newState) {
        synchronized (this) {
            adRequestState = newState;
        }
    }

    /**
     * When shown, the button is fully opaque. When hidden and back press is enabled, it stays
     * VISIBLE but has alpha 0, so it keeps its place in the layout and can still receive touches.
     * When hidden and back press is disabled, it becomes INVISIBLE.
     */
    void updateCloseButton(boolean visibility) {

        if (closeImageButton == null) {
            AdZoneLogger.sharedLogger().error(LogTag, "Failed to enable empty close button");
        } else {
            if (visibility) {
                closeImageButton.setVisibility(View.VISIBLE);
                closeImageButton.setAlpha(1.0f);
            } else {
                if (isBackPressEnabled()) {
                    closeImageButton.setVisibility(View.VISIBLE);
                } else {
                    closeImageButton.setVisibility(View.INVISIBLE);
                }
                closeImageButton.setAlpha(0.0f);
            }
        }
    }

    /**
     * Returns true only for READYTOSHOW. DEFAULT, LOADING, PRELOAD, FAILED and SHOWN all return
     * false, and the last four also log why.
     */
    boolean canShow() {
        boolean can = false;

        switch (adRequestState) {
            case LOADING:
            case PRELOAD:
                AdZoneLogger.sharedLogger().debug(LogTag, "Attempted to show before ad request has finished loading." +
                        " Please wait for the AdRequestListener.OnLoaded to fire before calling Show.");
                break;
            case FAILED:
                AdZoneLogger.sharedLogger().debug(LogTag, "Attempted to show ad request that has already failed. " +
                        "Please create another ad request.");
                break;
            // The inner test is always true here, so SHOWN logs and breaks and never reaches the
            // READYTOSHOW branch.
            case SHOWN:
                if (adRequestState == AdZoneAdRequestState.SHOWN) {
                    AdZoneLogger.sharedLogger().debug(LogTag, "Attempted to show ad request that " +
                            "has been shown. Show should only be called once per ad request.");
                    break;
                }
            // After setting the result this case falls into default, which does nothing.
            case READYTOSHOW:
                can = true;
            default:
                ;
        }
        return can;
    }

    /**
     * Reads the current display size in pixels, converts it to dips, and passes width and height
     * to the MRAID handler stored on the view's tag. Nothing happens when there is no handler, and
     * any exception is logged rather than thrown.
     */
    void notifyOrientationChanged() {
        synchronized (this) {
            try {
                if (adView != null) {
                    if (adView.getContext() != null && adView.getResources() != null) {
                        // The metrics come from the view's context at the moment of the call, so
                        // after a rotation they already show the new width and height.
                        final DisplayMetrics metrics = adView.getContext().getResources().getDisplayMetrics();
                        final Object tag = adView.getTag(R.id.FM_MRAIDHandler);
                        if (tag != null && (tag instanceof MraidMessageHandler)) {
                            ((MraidMessageHandler) tag).notifySizeChange(
                                    FMSDKUtils.convertToDips(metrics.widthPixels, metrics),
                                    FMSDKUtils.convertToDips(metrics.heightPixels, metrics));
                        }
                    }
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error(LogTag, "Failed to notify creative about orientation change, " +
                        "with error " + AdZoneError.E_30605 + ": " + e.getMessage());
            }
        }
    }

    /**
     * Forwards the viewable flag to the MRAID handler on the view's tag, if there is one; it has
     * no effect once clear has set adView to null.
     */
    protected void setVisibility(boolean visible) {
        if (adView != null) {
            try {
                Object tag = adView.getTag(R.id.FM_MRAIDHandler);
                if (tag != null && (tag instanceof MraidMessageHandler)) {
                    ((MraidMessageHandler) tag).setViewable(visible);
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error(LogTag, "mraid: failed to set visiblity flag " + e.getMessage());
            }
        }
    }

    /**
     * The listener is called before clear, because clear sets adRequestListener to null.
     * Unregistering from AdZone comes last, after all local resources are released.
     */
    void fail(AdZoneError stateReason) {
        changeState(AdZoneAdRequestState.FAILED);
        if (adRequestListener != null) {
            adRequestListener.OnFailed(this, stateReason);
        }

        clear();

        // unregister from global state
        AdZone.unregisterRequest(this);
    }

    /**
     * Ad Request State
     */
    public enum AdZoneAdRequestState {
        /**
         * Normal path: DEFAULT, then LOADING from requestAd, then READYTOSHOW and SHOWN as set by
         * subclasses; FAILED comes from fail. PRELOAD is set outside this class.
         */
        DEFAULT("Default"), LOADING("Loading"), FAILED("Failed"),
        PRELOAD("PreCache"), READYTOSHOW("Ready to Show"), SHOWN("Shown");

        private final String label;

        AdZoneAdRequestState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // Returns a display label that is not always the constant name: PRELOAD prints as
            // "PreCache" and READYTOSHOW as "Ready to Show".
            return label;
        }
    }

    /**
     * Check response received from Ad Server
     */
    boolean isValidResponse(String response) {
        // Rejects a null response and any response whose trimmed text contains the fail-load
        // marker; an empty string is accepted.
        return !(response == null || response.trim().contains("mopub://failLoad"));
    }

    /**
     * Build the Ad Server URL
     */
    URI buildAdUrl() throws UnsupportedEncodingException, URISyntaxException {

        // Each value is URL-encoded here. The map is a HashMap, so the order of the parameters in
        // the query string is not fixed.
        Map<String, String> params = new HashMap<String, String>(4);

        // prepare query
        params.put("adzoneid", URLEncoder.encode(adUnitID, "UTF-8"));
        // advertising id
        params.put("idfa", URLEncoder.encode(IDFA.get(), "UTF-8"));
        params.put("ua", URLEncoder.encode(adView.getSettings().getUserAgentString(), "UTF-8"));
        params.put("model", URLEncoder.encode(Build.MODEL, "UTF-8"));

        // Builds "key=value&" for each entry. For example, with an ad unit "abc" the query
        // contains "adzoneid=abc&" somewhere among the other three pairs.
        final StringBuilder sb = new StringBuilder("");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Drops the trailing '&'. This is always possible because the map holds exactly four
        // entries, so the builder is never empty.
        sb.setLength(sb.length() - 1);
        // The values are encoded once, above, so the URI is parsed from the whole string. The host
        // setting may carry a port ("host:port"); without one, https uses port 443.
        return new URI("https://" + AdZone.getHost() + AdZone.getPath() + "?" + sb);
    }

    /**
     * Clean-up
     */
    void clear() {

        // The steps run in order inside one try block, so an exception in stripWebView skips the
        // receiver, executor and task cleanup. The references below are still set to null
        // afterwards.
        AdZoneLogger.sharedLogger().debug(LogTag, "Clearing Request");
        try {
            // Passes force as true, so the WebView timers are paused here whenever the
            // configuration asks for it.
            stripWebView(true);
            unregisterConfigChangeReceiver();
            cancelOrientationTask();
            if (orientationExecutor != null) {
                orientationExecutor.shutdownNow();
                orientationExecutor = null;
            }
            if (adRequestTask != null) {
                adRequestTask.cancel(true);
                adRequestTask = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error(LogTag, AdZoneError.E_30700 + " Errors while clearing Ad resources. " + e.getMessage());
        }
        // After these fields are set to null, the request cannot show or reload; adRequestState is
        // left unchanged.
        adView = null;
        mContext = null;
        adRequestListener = null;
        adZoneAdResponse = null;
        closeImageButton = null;
        // Restored to its initial value, so a later updateCloseButton(false) keeps the button
        // VISIBLE.
        backPressEnabled = true;
    }

    /**
     * Stops loading, detaches the page client, loads a clearing URL taken from resources, pauses
     * the view and resets any MRAID handler. Timers are paused only when force is set and the
     * shared configuration asks for it.
     */
    protected void stripWebView(boolean force) {
        if (adView != null) {
            adView.stopLoading();
            adView.setWebViewClient(null);
            // Replaces the ad content in the view with the clearing page, so the view can be
            // reused for a later request.
            adView.loadUrl(adView.getResources().getString(R.string.clearURLPath));
            adView.onPause();
            final Object tag = adView.getTag(R.id.FM_MRAIDHandler);
            if (tag != null && (tag instanceof MraidMessageHandler)) {
                MraidMessageHandler mraidHandler = (MraidMessageHandler) tag;
                mraidHandler.reset();
            }
            // pauseTimers stops timers for every WebView in the process, and load resumes them
            // before the next ad.
            if (force && AdZoneConfigurations.sharedConfigurations().needToPauseWebviewTimersOnAdClose()) {
                AdZoneLogger.sharedLogger().debug(LogTag, "Pause webview timers while cleaning up Ad view.");
                adView.pauseTimers();
            }
        }
    }

    /**
     * Handle Ad Response
     */
    private void handleAdResponse(boolean status, String response) {
        // A transport failure is reported as E_30403, the same error requestAd uses for its own
        // exceptions; a rejected body is reported as E_30401.
        if (status == false) {
            fail(AdZoneError.E_30403);
            return;
        }
        // check for invalid response
        validResponse = isValidResponse(response);
        if (!validResponse) {
            fail(AdZoneError.E_30401);
            return;
        }
        // received a valid response
        adZoneAdResponse = response;
        // Hands off to the subclass, which reads the response stored just above.
        renderAd();
    }

    /**
     * The annotation allows the Lollipop-only mixed-content call; the runtime check below still
     * keeps it off older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initWebViewSettings() {
        AdZoneLogger.sharedLogger().debug(LogTag, "Initializing webview settings...");

        final WebSettings webSettings = adView.getSettings();
        // javascript settings
        webSettings.setJavaScriptEnabled(true);
        // plugins
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        // Lets an HTTPS-based ad page load HTTP resources on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // zoom settings
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // web view settings
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // load network resources
        webSettings.setBlockNetworkLoads(false);
        //open new windows
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // prefer cached resources
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // File access is disabled after the other settings, on the same settings object.
        disableFileAccess(webSettings);
        // enable DevTools inspecting for debuggable apps
        if ((adView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote debugging of web contents is turned on only when the host app's manifest
            // marks it debuggable; this setting applies to all WebViews in the app.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // transparent background, disable vertical/horizontal scroll
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setVerticalScrollBarEnabled(false);
        adView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Returns false if applying the settings or installing either client throws; the exception is
     * logged, not rethrown.
     */
    private boolean initWebViewClients() {
        boolean status = false;
        try {
            initWebViewSettings();
            // show log from JS in logcat
            adView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    AdZoneLogger.sharedLogger().debug(LogTag, "Log from creative, " + cm.message());
                    return super.onConsoleMessage(cm);
                }
            });
            adView.setWebViewClient(new AdWebViewClient(this));
            // Set only after both clients are installed, so a true result means the console
            // forwarding and AdWebViewClient are both in place.
            status = true;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error(LogTag, AdZoneError.E_30502 + " Ad request in invalid state to show ad.");
        }
        return status;
    }

    /**
     * The package-visible entry point called from the constructor; it simply delegates to
     * initWebViewClients.
     */
    boolean setupWebView() {
        return initWebViewClients();
    }

    long getTimeToDisplayAd() {
        return timeToDisplayAd;
    }

    long getTimeToLoadCreativeIntoWebview() {
        return timeToLoadCreativeIntoWebview;
    }

    /**
     * Adjust viewport meta tag
     */
    private String addViewportMeta(String html) {

        // A null input is returned unchanged; load never passes null here.
        if (html != null) {
            StringBuilder stringBuilder = new StringBuilder();
            // Puts the viewport tag and a line break in front of the creative, so the page is laid
            // out at device width and cannot be zoomed.
            stringBuilder
                    .append("<meta name='viewport' content='target-densitydpi=device-dpi,width=device-width,initial-scale=1,maximum-scale=1,user-scalable=0'/>")
                    .append("<br>")
                    .append(html);
            html = stringBuilder.toString();
        }
        return html;
    }

    ImageView getCloseImageButton() {
        return closeImageButton;
    }

    /**
     * When the button already exists, it is only detached from its parent so that a caller can add
     * it again. Otherwise it is created from the view's context with the close drawable. Failures
     * are logged, leaving the button null or unchanged.
     */
    void initCloseButton() {
        try {

            // re-load button
            if (closeImageButton != null) {
                // A view can have only one parent, so adding it again without removing it first
                // would throw.
                if (closeImageButton.getParent() != null) {
                    // remove from parent view before initializing it
                    ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
                }
            } else {
                // initialize
                closeImageButton = new ImageView(adView.getContext());
                // set image
                closeImageButton.setBackground(adView.getContext().getResources().getDrawable(R.drawable.close_button));
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error(LogTag, AdZoneError.E_30501 + " Failed to initialize close button ");
        }
    }

    /**
     * Detaches the button and makes it INVISIBLE; to use it again, it has to be added to a layout
     * again.
     */
    void hideCloseButton() {
        if (closeImageButton != null) {
            if (closeImageButton.getParent() != null) {
                ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
            }
            closeImageButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns false only when an exception occurs, for example when adView is null after clear;
     * the button state is then left unchanged.
     */
    boolean showCloseButton() {
        boolean visible = true;
        synchronized (this) {
            // Set to true first, so a custom-close creative gets a transparent but VISIBLE button
            // through updateCloseButton(false).
            backPressEnabled = true;
            try {
                // If the MRAID handler reports that the creative draws its own close control, the
                // built-in button is made transparent instead of opaque.
                final Object tag = adView.getTag(R.id.FM_MRAIDHandler);
                if (tag != null && (tag instanceof MraidMessageHandler)) {
                    MraidMessageHandler mraidHandler = (MraidMessageHandler) tag;
                    updateCloseButton(!mraidHandler.isUseCustomClose());
                } else {
                    updateCloseButton(true);
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error(LogTag, AdZoneError.E_30502 + " Ad view not available to allow close button " + e.getMessage());
                visible = false;
            }
        }
        return visible;
    }

    boolean isBackPressEnabled() {
        return backPressEnabled;
    }

    protected void enableBackPress(boolean enable) {
        backPressEnabled = enable;
    }

    /**
     * Turns the start timestamp from requestAd into elapsed time; for example, a start at 1000 and
     * a call at 1350 give 350 milliseconds. Calling it twice without a new requestAd would give a
     * meaningless value.
     */
    void notifyAdLoaded() {
        timeToNotifyOnAdLoaded = System.currentTimeMillis() - timeToNotifyOnAdLoaded;
        AdZoneLogger.sharedLogger().debug(LogTag, "Metrics: time to notify OnLoaded callback "
                + timeToNotifyOnAdLoaded + " milliseconds.");

        // The listener is null after clear, so a late call on a cleared request only logs the
        // time.
        if (adRequestListener != null) {
            adRequestListener.OnLoaded(this);
        }
    }

    /* Unique identifier of this request. */
    public String getIdentifier() {
        return identifier.toString();
    }

    /**
     * Reads under the same lock as changeState; isReadyToShow below reads the field without the
     * lock.
     */
    public AdZoneAdRequestState getAdRequestState() {
        synchronized (this) {
            return adRequestState;
        }
    }

    public AdType getAdType() {
        return adType;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public View getAdView() {
        return adView;
    }

    public boolean isReadyToShow() {
        return adRequestState == AdZoneAdRequestState.READYTOSHOW;
    }

    /**
     * A second registration first unregisters the previous receiver, so the same request never has
     * two receivers active at once. The result is whatever register returns.
     */
    private boolean registerConfigChangeReceiver(@NonNull Context context) {

        AdZoneLogger.sharedLogger().debug(LogTag, "Registering config change receiver .. ");
        if (configChangeReceiver == null) {
            configChangeReceiver = new OrientationReceiver();
        } else {
            unregisterConfigChangeReceiver();
            configChangeReceiver = new OrientationReceiver();
        }

        return configChangeReceiver.register(context);
    }

    /**
     * Returns true only when a receiver existed and was unregistered. If unregister throws, the
     * reference is kept and the error is logged.
     */
    private boolean unregisterConfigChangeReceiver() {
        boolean status = false;

        AdZoneLogger.sharedLogger().debug(LogTag, "Unregistering config change receiver .. ");

        if (configChangeReceiver != null) {
            try {
                configChangeReceiver.unregister();
                configChangeReceiver = null;
                status = true;
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error(LogTag, "Failed to unregister ConfigChangeReceiver " + e.getLocalizedMessage());
            }
        }

        return status;
    }

    /**
     * Does nothing when adView is null. Without this call, configuration broadcasts arrive
     * nowhere, and scheduleOrientationTask has no executor to schedule on.
     */
    protected void initForOrientation() {
        //  register to orientation config changes
        if (adView != null) {
            // Registers on the view's context, which is also the context used later to look up the
            // display rotation.
            registerConfigChangeReceiver(adView.getContext());
            // initialize one thread to service notify creative on the new orientation size
            orientationExecutor = Executors.newScheduledThreadPool(1);
        }
    }

    /**
     * Works as a debounce: each broadcast cancels the pending task and schedules a new one 175 ms
     * later. Broadcasts at 0 ms and 100 ms result in a single run at 275 ms.
     */
    private void scheduleOrientationTask() {
        synchronized (this) {
            // cancel scheduling orientation runnable if there is one
            cancelOrientationTask();

            // init task
            orientationTask = new OrientationTask();

            // register task
            if (orientationExecutor != null) {
                // If the executor is already null after clear, the new task is created but never
                // scheduled.
                orientationFuture = orientationExecutor.schedule(orientationTask,
                        175, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * cancel(true) interrupts a task that is already running; a task that has already posted its
     * UI-thread notification is not recalled.
     */
    private void cancelOrientationTask() {
        try {
            if (orientationFuture != null) {
                orientationFuture.cancel(true);
            }
            if (orientationTask != null) {
                orientationTask = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error(LogTag, AdZoneError.E_30700 + " Failed to stop orientation task, " + e.getMessage());
        }
    }

    /**
     * An inner class, so it can update lastRotation and call the enclosing request's scheduling
     * methods.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    class OrientationReceiver extends BroadcastReceiver {

        private Context context;

        /**
         * Keeps the context so that unregister and onReceive can use it, and listens only for
         * configuration-change broadcasts.
         */
        boolean register(Context context) {
            boolean status = false;

            if (context == null) {
                AdZoneLogger.sharedLogger().error(LogTag, "Failed to register for Orientation changes, empty context.");
            } else {
                this.context = context;
                // This registers with no handler, so onReceive runs on the main thread of that
                // context's process.
                this.context.registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
                status = true;
            }

            return status;
        }

        /**
         * Returns false and logs when the receiver was never registered or has already been
         * unregistered.
         */
        boolean unregister() {
            boolean status = false;

            if (context != null) {
                this.context.unregisterReceiver(this);
                context = null;
                status = true;
            } else {
                AdZoneLogger.sharedLogger().error(LogTag, "Failed to unregister from Orientation changes, empty context.");
            }

            return status;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Ignores broadcasts that arrive after unregister, when the stored context has been
            // set to null.
            if (this.context != null && Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                try {

                    // The rotation lookup only feeds the log message; the task is scheduled
                    // whether or not the rotation changed, since any configuration change may
                    // change the size.
                    int rotation = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (rotation != lastRotation) {
                        AdZoneLogger.sharedLogger().debug(LogTag, "Device Orientation changed from " + lastRotation + " to " + rotation);
                        // update member
                        lastRotation = rotation;
                    }
                    // schedule orientation task
                    scheduleOrientationTask();
                } catch (Exception e) {
                    AdZoneLogger.sharedLogger().error(LogTag, "Encountered errors on configuration change, " + e.getMessage());
                    // Falls back to notifying at once, on the broadcast thread, when looking up
                    // the rotation or scheduling the task throws.
                    notifyOrientationChanged();
                }
            }
        }


    }

    /**
     * Runs on the orientation executor's thread, but the MRAID call has to happen on the UI
     * thread, so it posts there.
     */
    private class OrientationTask implements Runnable {

        @Override
        public void run() {
            try {
                // Posting needs an Activity, so when the view's context is not an Activity the
                // notification is skipped without a message.
                if (adView != null && (adView.getContext() instanceof Activity)) {
                    ((Activity) adView.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread some time after the delay;
                            // notifyOrientationChanged checks adView again, because clear may have
                            // run in between.
                            AdRequest.this.notifyOrientationChanged();
                        }
                    });
                }
            } catch (Exception e) {
                // Catches failures while posting to the UI thread; errors inside
                // notifyOrientationChanged are handled there.
                AdZoneLogger.sharedLogger().error(LogTag, "Failed to execute delay on Orientation task.");
            }
        }
    }

}
