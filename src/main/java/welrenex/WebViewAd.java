package welrenex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewAd extends AdComponent {
    private static final Logger logger = LoggerFactory.getLogger(WebViewAd.class);

    /**
     * Ad-wide counterpart of each client's clickHandled flag. Once it is set, the CLICK_FREELY
     * relayout never runs again for this ad, even if a later render installs a new client.
     */
    private boolean firstClickDone = false;
    private final Context context;
    /**
     * Wraps the executor passed to the constructor. render posts the shown-time work to it, and
     * onShow calls start on it.
     */
    private final TaskScheduler uiExecutor;
    private WebView webView;
    private TrackingUrls trackingUrls;
    private final AppEnvironment adContext;
    private final AdClickListener clickListener;
    private final RelativeLayout rootLayout;
    /**
     * Last listener passed to render, returned by getCallback.
     */
    private RenderListener callback;

    /**
     * The IMPRESSIONS_ON_LOAD test here is the opposite of the one in render's posted task, so
     * impressions are pinged in one of the two places, not both.
     */
    public WebViewAd(Context context,
                     final AppEnvironment adContext,
                     Map<String, String> params,
                     final AdClickListener clickListener,
                     Executor executor,
                     WebView webView
    ) {
        super(params);

        this.uiExecutor = new TaskScheduler(executor);
        this.adContext = adContext;
        this.clickListener = clickListener;
        this.context = context;
        this.webView = webView;

        this.trackingUrls = new TrackingUrls(params);

        // The cast requires LoadingView.buildView to return a RelativeLayout; any other view type
        // throws ClassCastException here.
        rootLayout = (RelativeLayout) new LoadingView(context).buildView();
        rootLayout.setBackgroundColor(Color.BLACK);

        if ("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
            UrlPinger.pingAll(new NetworkChecker(context), trackingUrls.getImpressionUrls());
        }
    }

    /**
     * Starts the scheduler that holds render's posted task, then attaches the close button to the
     * WebView.
     */
    @Override
    public void onShow() {
        uiExecutor.start();
        CloseButtonHelper.setupCloseButton(webView, getParams());
    }

    @Override
    public void render(final RenderListener adEventListener) {
        callback = adEventListener;

        for (Map.Entry<String, String> e : getParams().entrySet()) {
            logger.debug("render prop " + e.getKey() + " " + e.getValue());
        }

        // The client below is created before the layout exists, so it reaches the layout through
        // this holder. The holder is filled with layoutView before onReceived, and the client
        // reads it on each navigation.
        final ValueHolder<RelativeLayout> layout = new ValueHolder<RelativeLayout>();

        logger.debug("DERPDERP BEFORE WEBVIEWCLIENT");

        // Only the exact string "true" skips this step, leaving whatever client the WebView
        // already had.
        if (!"true".equals(getParams().get("EMPTY_WEBVIEWCLIENT"))) {
            webView.setWebViewClient(new WebViewClient() {
                // Per-client flags: launchHandled limits CLICK_LAUNCHES to one launch, and
                // clickHandled together with firstClickDone limits the CLICK_FREELY relayout to
                // one.
                private boolean launchHandled;
                private boolean clickHandled;

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        logger.debug("should override " + url);

                        String closeUrl = getParams().get("CLOSE_URL");
                        // Exact string equality: a close URL with an extra query or fragment does
                        // not match and is treated as a click.
                        if ((closeUrl != null) && url.equals(closeUrl)) {
                            if ("true".equals(getParams().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                adEventListener.onVideoEnded(false);
                            }
                            adEventListener.onDismissed();
                            return true;
                        }


                        // When enabled, onClicked fires on every non-close navigation, not just
                        // the first.
                        if ("true".equals(getParams().get("SHOULD_OVERRIDE_CLICK_TRACK"))) {
                            clickListener.onClicked();
                        }

                        if (!clickHandled && !firstClickDone) {
                            firstClickDone = true;
                            clickHandled = true;
                            // Replaces the WebView's sizing from render with full-size, centered
                            // params.
                            if ("true".equals(getParams().get("CLICK_FREELY"))) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                (layout.get()).updateViewLayout(webView, layoutParams);
                            }
                        }
                        // Click URLs are pinged on every non-close navigation, not only the first.
                        UrlPinger.pingAll(new NetworkChecker(context), trackingUrls.getClickUrls());

                        logger.debug("should overriding url: " + url);
                        Pattern pattern = Pattern.compile(".*?:\\/\\/");
                        Matcher matcher = pattern.matcher(url);
                        boolean isDeepLink = matcher.find() && !url.startsWith("http");
                        logger.debug("isDeepLink " + isDeepLink);
                        if (url.contains("intent://")) { // redirect to play store by extracting the package name from the url
                            String[] menu = url.split(";");
                            for (String m : menu) {
                                if (m.startsWith("package=")) {
                                    String marketURL = "market://details?id=" + m.replace("package=", "");

                                    try {
                                        logger.debug("marketURL url: " + marketURL);

                                        // redirect to play store app
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        RelativeLayout.LayoutParams lm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                        lm.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        // A centered ProgressBar is placed over the WebView before
                                        // the external activity starts.
                                        layout.get().addView(new ProgressBar(context), lm);
                                        context.startActivity(i);
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        logger.error("ERROR:", anfe);
                                    }
                                    return true;
                                }
                            }
                            return true;
                        } else if (url.contains("play.google") || url.contains("market://") || isDeepLink) {
                            try {
                                logger.debug("overriding url: " + url);
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                RelativeLayout.LayoutParams lm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                lm.addRule(RelativeLayout.CENTER_IN_PARENT);
                                layout.get().addView(new ProgressBar(context), lm);
                                context.startActivity(i);
                            } catch (ActivityNotFoundException anfe) {
                                logger.error("ERROR:", anfe);
                            }
                            return true;
                        } else if (url.contains("mailto:")) {
                            String[] mailUrl = url.split(":");
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailUrl[1], null));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");

                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(Intent.createChooser(emailIntent, "Send email...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return true;
                        } else if ("true".equals(getParams().get("CLICK_LAUNCHES")) && !launchHandled) {
                            launchHandled = true;
                            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            RelativeLayout.LayoutParams lm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            lm.addRule(RelativeLayout.CENTER_IN_PARENT);
                            layout.get().addView(new ProgressBar(context), lm);
                            context.startActivity(launch);
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    } catch (Throwable t) {
                        logger.error("ERROR", t);
                        return false;
                    }
                }
            });
        }
        logger.debug("DERPDERP AFTER SET WEBCHROMECLIENT");
        // Default sizing is full-size, centered unless NOT_CENTERED is exactly "true". The blocks
        // below may replace these params entirely.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (!"true".equals(getParams().get("NOT_CENTERED"))) {
            logger.debug("DERPDERP CENTERED IN PARENT");
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        // The presence of the key is enough, whatever its value. Ad-unit sizes take priority over
        // ad-space sizes, and each is read in dp and converted to pixels. An unparsable width
        // stays WRAP_CONTENT. The replacement params carry no CENTER_IN_PARENT rule.
        if (getParams().get("WEBVIEW_SIZE_MEASURED") != null) {
            logger.debug("DERPDERP IN WEBVIEW SIZE MEASURED");
            String width = getParams().get("AD_UNIT_SIZE_WIDTH");
            String height = getParams().get("AD_UNIT_SIZE_HEIGHT");
            if (width == null) {
                width = getParams().get("AD_SPACE_WIDTH");
            }
            if (height == null) {
                height = getParams().get("AD_SPACE_HEIGHT");
            }

            logger.info(" ad content width " + width);
            logger.info("ad content height " + height);

            int widthpx = RelativeLayout.LayoutParams.WRAP_CONTENT;


            if (width != null) {
                try {
                    widthpx = DisplayUtils.dpToPx(context.getResources(), Integer.parseInt(width.trim()));
                } catch (NumberFormatException e) {
                    logger.error("ERROR:", e);
                }
            }

            // If the height fails to parse, the earlier full-size params stay in effect and the
            // parsed width is dropped.
            if (height != null) {
                try {
                    layoutParams = new RelativeLayout.LayoutParams(widthpx,
                            DisplayUtils.dpToPx(context.getResources(), Integer.parseInt(height.trim())));

                } catch (NumberFormatException e) {
                    logger.error("ERROR:", e);
                }
            } else {
                layoutParams = new RelativeLayout.LayoutParams(widthpx, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            logger.debug("DERPDERP BEFORE WEBVIEW SIZE WRAP");
        }

        // Overrides both the default and the measured sizing, including the centering rule.
        if (getParams().get("WEBVIEW_SIZE_WRAP_CONTENT") != null) {
            logger.debug("wrapping content");
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        logger.debug("DERPDERP AFTER SIZING SHIT");

        final RelativeLayout layoutView = new RelativeLayout(context);
        // addView throws if webView already has a parent. onClosed detaches it by removing all
        // views, which lets a later render add it again.
        layoutView.addView(webView, layoutParams);
        layout.set(layoutView);
        logger.debug("DERPDERP BEFORE ONCOMPLETE");
        // START_AD_EVENT is injected only when non-blank, while ON_SHOWN_JS is injected whenever
        // present, even if empty. Impressions are pinged here only when the constructor did not
        // ping them.
        uiExecutor.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("DERPDERP ADVIEWSHOWN");
                String adEventStart = getParams().get("START_AD_EVENT");
                if (adEventStart != null && !adEventStart.trim().isEmpty()) {
                    logger.debug("start ad event: " + adEventStart);
                    JavascriptInjector.injectJavascript(adEventStart, webView);
                } else {
                    logger.debug("Start Ad Event is empty, must start on visibility.");
                }
                String onShownJs = getParams().get("ON_SHOWN_JS");
                if (onShownJs != null) {
                    JavascriptInjector.injectJavascript(onShownJs, webView);
                }

                if (!"true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))) {
                    UrlPinger.pingAll(new NetworkChecker(context), trackingUrls.getImpressionUrls());
                }
            }
        });
        adEventListener.onReceived(new AdContainer(adContext,layout.get()), new AdInstanceListener() {
            @Override
            public void onLoaded() {

            }

            // The dismiss script is queued through the WebView's post. The blank load and the view
            // removal below are called directly in this method.
            @Override
            public void onClosed() {
                String onDismissedJs = getParams().get("ON_DISMISSED_JS");
                if (onDismissedJs != null){
                    JavascriptInjector.injectJavascript(onDismissedJs,webView);
                }

                if (webView != null){
                    webView.loadUrl("");
                }
                // Empties the layout, which also detaches the WebView from it.
                if (layoutView.getChildCount() > 0){
                    layoutView.removeAllViews();
                }
            }
        });
    }

    /**
     * Returns null until render has been called.
     */
    public RenderListener getCallback() {
        return callback;
    }


}
