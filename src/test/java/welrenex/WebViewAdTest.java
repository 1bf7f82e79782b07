/*
 * Renders WebViewAd on Robolectric into a real WebView and checks how it handles links and sizing.
 * Listener callbacks are recorded as text in events, so both which ones came and their order can
 * be asserted. render builds the ad from a parameter map, passing Runnable::run so any handed-off
 * task runs at once on the test thread, and keeps the AdView given to onReceived. click passes a
 * URL to the WebViewClient the ad installed, checks whether it took over the load and returns the
 * activity launched, if any.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StringBuilder events = new StringBuilder();
    /**
     * Set by onReceived; null until the ad has been rendered.
     */
    private AdView rendered;

    private WebView render(Map<String, String> params) {
        WebView webView = new WebView(app);
        new WebViewAd(app, null, params, new AdClickListener() {
            @Override
            public void onClicked() {
                events.append("clicked;");
            }
        }, Runnable::run, webView).render(new RenderListener() {
            @Override
            public void onReceived(AdView view, AdInstanceListener listener) {
                rendered = view;
            }

            @Override
            public void onDismissed() {
                events.append("dismissed;");
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded(boolean skipped) {
                events.append("skipped=" + skipped + ";");
            }

            @Override
            public void onError(AdError error) {
            }

            @Override
            public void onClicked() {
            }
        });
        return webView;
    }

    private Intent click(WebView webView, String url, boolean overridden) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the ad handled the URL itself; false leaves the WebView to load it.
        assertEquals(overridden, client.shouldOverrideUrlLoading(webView, url));
        // Robolectric removes the intent it returns, so each click sees only its own launch and
        // gets null when none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void clicksOpenTheStoreDeepLinksMailAndCloseTheAd() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("CLOSE_URL", "http://ad/close");
        params.put("VIDEO_CALLBACKS_SPECIAL", "true");
        params.put("SHOULD_OVERRIDE_CLICK_TRACK", "true");
        params.put("CLICK_LAUNCHES", "true");
        WebView webView = render(params);

        // The close URL starts nothing and reports the video as not skipped before the dismissal.
        assertNull(click(webView, "http://ad/close", true));
        assertEquals("skipped=false;dismissed;", events.toString());

        // An intent URL with the market scheme becomes a market details link for its package.
        Intent store = click(webView, "intent://details#Intent;scheme=market;package=com.example.game;end", true);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.game", store.getDataString());
        // After the close, the ad still reports clicks.
        assertEquals("skipped=false;dismissed;clicked;", events.toString());

        // Store, Play web and custom-scheme links open with their URL unchanged.
        assertEquals("market://details?id=x", click(webView, "market://details?id=x", true).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=y",
                click(webView, "https://play.google.com/store/apps/details?id=y", true).getDataString());
        assertEquals("game://level/3", click(webView, "game://level/3", true).getDataString());

        // A mailto link opens a chooser around a SENDTO intent whose data holds the address.
        Intent chooser = click(webView, "mailto:ads@example.com", true);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("ads@example.com", mail.getData().getSchemeSpecificPart());

        // Only the first other link is launched; later ones load in the ad.
        assertEquals("http://ad/landing", click(webView, "http://ad/landing", true).getDataString());
        assertNull(click(webView, "http://ad/next", false));
    }

    @Test
    public void measuredSizeIsUsedForTheWebView() {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        Map<String, String> params = new HashMap<String, String>();
        params.put("WEBVIEW_SIZE_MEASURED", "true");
        params.put("AD_SPACE_WIDTH", "300");
        // The padded height shows that the value is trimmed before it is read as a number.
        params.put("AD_UNIT_SIZE_HEIGHT", " 250 ");
        WebView webView = render(params);

        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // Sizes are dp scaled by density and cut to an int: at density 1.5 that is 450 by 375
        // pixels.
        assertEquals((int) (300 * metrics.density), layout.width);
        assertEquals((int) (250 * metrics.density), layout.height);
        // The view handed out is a RelativeLayout, matching the RelativeLayout params set on the
        // WebView.
        assertTrue(rendered.getView() instanceof RelativeLayout);
        // Rendering alone fires no click, dismissal or video-end callback.
        assertFalse(events.length() > 0);
    }
}
