/*
 * A Robolectric test that builds ExampleActivity, then repeatedly sleeps 10 ms and idles the main
 * looper 10 ms until the activity sets done or two minutes pass. Each round it builds any Activity
 * the SDKs started, tears down finished ones, and lets watch() play videos and press close buttons
 * on the rest. WebViewEngine replaces WebView's behaviour: a page "loads" by asking its client for
 * the page's scripts and then finishing, and MRAID ready scripts answer back through the client.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs ExampleActivity under Robolectric until it has made all its calls (README, "Example"), and
 * plays the device: the main looper keeps real time, Activities that the SDKs start are created
 * (and destroyed once finished), WebViews load pages, videos play, and the user closes each ad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, shadows = ExampleLauncher.WebViewEngine.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, so onCreate has already posted the first call.
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        // Looper time advances 10 ms per round while the thread sleeps 10 ms, keeping the two
        // roughly in step; 120_000 ms is the two-minute limit.
        for (long end = System.currentTimeMillis() + 120_000; !app.done; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the example did not end within 2 minutes");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // At most one started intent is taken per round, and intents without an explicit
            // component, such as ACTION_VIEW links, are dropped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                // The started Intent is passed in so the new screen can read its extras, as
                // AppModuleActivity does.
                screens.add(Robolectric.buildActivity(type.asSubclass(Activity.class), started).setup());
            }
            // The loop iterates over a copy so that finished screens can be removed from the list
            // inside it.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    // A finished screen is taken through pause, stop and destroy, so its onDestroy
                    // runs and can cancel its delayed work.
                    screen.pause().stop().destroy();
                    screens.remove(screen);
                } else {
                    watch(screen.get());
                }
            }
        }
    }

    /**
     * A started video plays to its end (the stand-ins' lasts 1 s). Once the ad (page or video)
     * shows and its video has ended, the user taps the first other control shown: its close button.
     */
    private static void watch(Activity screen) {
        List<View> views = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), views);
        boolean adShown = false;
        boolean playing = false;
        for (View view : views) {
            if (view instanceof VideoView) {
                VideoView video = (VideoView) view;
                // Each round, a started video short of 1000 ms is given a 1000 ms duration and
                // moved 10 ms on, so from 0 it ends after 100 rounds; reaching exactly 1000 fires
                // its completion listener.
                if (shadowOf(video).getCurrentVideoState() == ShadowVideoView.START && video.getCurrentPosition() < 1000) {
                    shadowOf(video).setDuration(1000);
                    video.seekTo(video.getCurrentPosition() + 10);
                    if (video.getCurrentPosition() == 1000 && shadowOf(video).getOnCompletionListener() != null) {
                        shadowOf(video).getOnCompletionListener().onCompletion(null);
                    }
                }
                // Any VideoView counts as a shown ad, even a hidden one, and playing stays true
                // while any video is short of 1000 ms.
                playing |= video.getCurrentPosition() < 1000;
                adShown = true;
            }
            // A WebView counts as a shown ad only while it is on screen.
            adShown |= view instanceof WebView && view.isShown();
        }
        for (View view : views) {
            // The first shown clickable view in depth-first order that is neither a WebView nor a
            // VideoView is taken as the close button; at most one click is made per round.
            if (adShown && !playing && view.isShown() && view.hasOnClickListeners()
                    && !(view instanceof WebView) && !(view instanceof VideoView)) {
                view.performClick();
                return;
            }
        }
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        // Depth-first with the parent before its children, so controls are found in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /**
     * The WebView engine: a page loads (its scripts asked of the client, then it finishes), and
     * the creatives' scripts answer the SDK: on ready mraid.js sends "loaded", and in an
     * interstitial the AdZone stand-in's creative sends its reward 5 s later.
     */
    @Implements(WebView.class)
    public static class WebViewEngine extends ShadowWebView {
        /**
         * Matches src attributes without quotes or colons, so only relative paths count; for
         * <script src="mraid.js"> the client is asked for baseUrl + "/mraid.js".
         */
        private static final Pattern SCRIPT = Pattern.compile("<script src=\"([^\":]+)\"");
        @RealObject
        private WebView webView;
        private boolean interstitial;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // Posted so that the page-load callbacks arrive after loadDataWithBaseURL returns;
            // with no client set, nothing is reported.
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    for (Matcher script = SCRIPT.matcher(data); script.find(); ) {
                        client.shouldInterceptRequest(webView, baseUrl + "/" + script.group(1));
                    }
                    client.onPageFinished(webView, baseUrl);
                }
            });
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Sticky: once any script sets the placement type to interstitial, this WebView stays
            // an interstitial.
            interstitial |= script.contains("setPlacementType('interstitial')");
            if (script.contains("notifyReadyEvent")) {
                // The MRAID loaded event is sent at once and, for an interstitial, the reward URL
                // 5000 ms later, both through shouldOverrideUrlLoading.
                send("mraid://loaded", 0);
                if (interstitial) {
                    send("adzone://reward", 5000);
                }
            }
        }

        private void send(String url, long delay) {
            // The client is looked up when the message runs, not when it is posted.
            new Handler(Looper.getMainLooper()).postDelayed(() -> getWebViewClient().shouldOverrideUrlLoading(webView, url), delay);
        }
    }
}
