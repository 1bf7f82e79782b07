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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example host app (ExampleActivity) under Robolectric, the JVM being the device; only
 * the example profile builds and runs it (README, "Example"). Here the device plays its part that
 * Robolectric leaves out: the main looper's clock keeps pace with real time, each Activity that an
 * SDK starts is created (and destroyed once it finishes), WebViews load their pages
 * (WebViewEngine), and the user taps an ad's close button once it shows. The run ends when the app
 * has made all its calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, shadows = ExampleLauncher.WebViewEngine.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        long end = System.currentTimeMillis() + 120_000;
        while (!app.done) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the example did not end within 2 minutes");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                screens.add(Robolectric.buildActivity(type, started).setup());
            }
            for (Iterator<ActivityController<? extends Activity>> i = screens.iterator(); i.hasNext(); ) {
                ActivityController<? extends Activity> screen = i.next();
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                    i.remove();
                } else {
                    tapClose(screen.get().getWindow().getDecorView());
                }
            }
        }
    }

    /** The user taps the first shown control (beside the ad's own page): an ad's close button. */
    private static boolean tapClose(View view) {
        if (view.isShown() && view.hasOnClickListeners() && !(view instanceof WebView)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapClose(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The WebView engine's part: a page given as data is loaded (its scripts asked of the
     * WebViewClient, then the page finishes) on the main looper, and the scripts that the ad
     * services' creatives run (mraid.js and the AdZone stand-in's creative) answer the SDK's calls:
     * on the ready event mraid.js sends "loaded", and in an interstitial the creative sends its
     * reward five seconds later.
     */
    @Implements(WebView.class)
    public static class WebViewEngine extends ShadowWebView {
        private static final Pattern SCRIPT = Pattern.compile("<script src=\"([^\":]+)\"");
        @RealObject
        private WebView webView;
        private boolean interstitial;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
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
            interstitial |= script.contains("setPlacementType('interstitial')");
            if (script.contains("notifyReadyEvent")) {
                send("mraid://loaded", 0);
                if (interstitial) {
                    send("adzone://reward", 5000);
                }
            }
        }

        private void send(String url, long delay) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> getWebViewClient().shouldOverrideUrlLoading(webView, url), delay);
        }
    }
}
