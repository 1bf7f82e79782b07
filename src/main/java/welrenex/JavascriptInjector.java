/*
 * Runs a JavaScript string inside a WebView by posting a task to the view's own message queue,
 * which then loads the script as a javascript: URL. Any exception raised inside that task is
 * caught and logged at debug level, so it never reaches the caller.
 */
package welrenex;

import android.webkit.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptInjector {
    private static final Logger logger = LoggerFactory.getLogger(WebViewAd.class);

    public static void injectJavascript(final String javascript, final WebView webView) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView == null) {
                        logger.error("Attempted to inject Javascript into WebView while was not attached:\n\t" + javascript);
                    } else {
                        // Splits the logged script at its midpoint across two debug lines; a
                        // 9-character script is logged as its first 4 characters, then its last 5.
                        int loc = javascript.length() / 2;
                        logger.debug("Injecting Javascript into WebView:\n\t" + javascript.substring(0, loc));
                        logger.debug(javascript.substring(loc, javascript.length()));
                        webView.loadUrl("javascript:" + javascript);
                    }
                } catch (Exception e) {
                    logger.debug("injectJavaScript blew up with error: "+e);
                }
            }
        });
    }
}
