/*
 * Shows one remotely fetched image as an ad, with an optional click-through address. The
 * constructor reads the image and click URLs from the params and strips backslashes from them,
 * then starts the fetch-and-decode on the supplied executor, unless CONSTRUCT_ON_SHOW is "true",
 * in which case onShow starts it. render builds a transparent layout holding an ImageView. The
 * decoded bitmap reaches that view from render when decoding has already finished, or from a
 * scheduler post in loadImage once the view exists. Impressions are pinged from the constructor or
 * from onShow, depending on IMPRESSIONS_ON_LOAD, and load failures are sent to the render listener
 * on the scheduler.
 */
package welrenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeImageAd extends AdComponent {
    private static final Logger logger = LoggerFactory.getLogger(NativeImageAd.class);
    /**
     * Image address taken from URL_PROPERTY with every backslash removed; the constructor rejects
     * it when blank, so it is never null or blank afterward.
     */
    private final String url;
    private final Context context;
    private ImageView imageView;
    /**
     * Background executor on which loadImage runs, either at construction or at show time.
     */
    private Executor executor;
    /**
     * Written by loadImage on the executor thread and read by render on the main thread.
     */
    private Bitmap image;
    /**
     * Null when CLICK_PROPERTY is absent; in that case render attaches no click handler to the
     * image.
     */
    private String clickUrl;
    private TrackingUrls trackingUrls;
    private final AppEnvironment adContext;
    private final AdClickListener clickListener;
    /**
     * Set by render, which follows construction on the main thread. A failed image load is posted
     * there, so it reaches this listener.
     */
    private RenderListener listener;

    /**
     * Throws AdError when URL_PROPERTY is missing or only whitespace. In that case no fetch is
     * started and no impression is pinged.
     */
    public NativeImageAd(Context context, AppEnvironment adContext, Map<String, String> params, AdClickListener clickListener, Executor executor) throws AdError {
        super(params);
        logger.debug("NATIVE_CALL_TO_ACTION_TRACKER_PROPERTY property = " + getParams().get("NATIVE_CALL_TO_ACTION_TRACKER_PROPERTY"));
        logger.debug("MAIN_IMAGE_PROPERTY property = " + getParams().get("MAIN_IMAGE_PROPERTY"));
        logger.debug("NATIVE_ICON_PROPERTY property = " + getParams().get("NATIVE_ICON_PROPERTY"));
        logger.debug("NATIVE_CALL_TO_ACTION_TEXT_PROPERTY property = " + getParams().get("NATIVE_CALL_TO_ACTION_TEXT_PROPERTY"));
        logger.debug("NATIVE_CALL_TO_ACTION_PROPERTY property = " + getParams().get("NATIVE_CALL_TO_ACTION_PROPERTY"));
        logger.debug("NATIVE_TITLE_PROPERTY property = " + getParams().get("NATIVE_TITLE_PROPERTY"));
        logger.debug("NATIVE_TEXT_PROPERTY property = " + getParams().get("NATIVE_TEXT_PROPERTY"));
        logger.debug("url property = " + getParams().get("URL_PROPERTY"));
        this.executor = executor;
        this.adContext = adContext;
        this.trackingUrls = new TrackingUrls(params);
        this.clickListener = clickListener;
        this.context = context;

        url = getParams().get("URL_PROPERTY") == null ? "" : getParams().get("URL_PROPERTY").replaceAll("\\\\", "");
        if (getParams().get("CLICK_PROPERTY") == null) {
            clickUrl = null;
        } else {
            clickUrl = getParams().get("CLICK_PROPERTY").replaceAll("\\\\", "");
        }

        if (url.trim().length() == 0) {
            throw new AdError("Nothing to render");
        }

        // Only the exact, case-sensitive string "true" defers the fetch to onShow; "TRUE" or any
        // other value starts the fetch here.
        if (!"true".equals(getParams().get("CONSTRUCT_ON_SHOW"))) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadImage();
                    } catch (final AdError e) {
                        logger.error("Error:", e);
                        adContext.getScheduler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(e);
                            }
                        });
                    }
                }
            });
        }
        // The constructor and onShow test this key with opposite conditions, so impressions are
        // pinged in one of the two places, never both.
        if ("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))){
            UrlPinger.pingAll(new NetworkChecker(context), trackingUrls.getImpressionUrls());
        }
    }


    /**
     * Fetches the bytes with an empty header map, decodes them and stores the result in image. If
     * render has already created imageView, it posts the bitmap to the view through the scheduler.
     * Every failure becomes an AdError, which both callers log and forward to listener.
     */
    private void loadImage() throws AdError {
        try {
            byte[] imageBytes = WebUtil.fetchBytes(new URL(url), new HashMap<String,String>());
            // decodeByteArray returns null for bytes that are not a decodable image; that case is
            // turned into an AdError rather than left as an empty view.
            image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (image == null) {
                throw new AdError("Undecodable image");
            }
            if (imageView != null && image != null) {
                adContext.getScheduler().post( new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(image);
                        }
                });
            }
        } catch (MalformedURLException e) {
            throw new AdError("MalformedURLException", e);
        } catch (IOException e) {
            throw new AdError("IOException", e);
        }catch(UnauthorizedException e){
            // A 401-style UnauthorizedException from the fetch is wrapped the same way as the
            // network errors above.
            throw new AdError("FourOhOneException", e);
	}
    }

    /**
     * imageView is created by render, so the close button here attaches to the view only when
     * render has already run. The deferred fetch started here reports its errors through the same
     * listener path as the constructor's fetch.
     */
    @Override
    public void onShow() {
        if (!"true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))){
            UrlPinger.pingAll(new NetworkChecker(context), trackingUrls.getImpressionUrls());
        }
        if ("true".equals(getParams().get("CONSTRUCT_ON_SHOW"))) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadImage();
                    } catch (final AdError e) {
                        logger.error("Error:", e);
                        adContext.getScheduler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(e);
                            }
                        });
                    }
                }
            });
        }
        CloseButtonHelper.setupCloseButton(imageView, getParams());
    }

    /**
     * Stores the listener that receives load errors, builds the view tree and hands it to
     * onReceived with lifecycle callbacks that do nothing.
     */
    @Override
    public void render(final RenderListener adEventListener) {
        listener = adEventListener;
        RelativeLayout mainLayout = new RelativeLayout(context);

        imageView = new ImageView(context);
        imageView.setBackgroundResource(android.R.color.transparent);
        if (clickUrl != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                // Per-handler flag: only the first tap pings the click URLs and opens clickUrl;
                // later taps do nothing.
                boolean clicked;

                @Override
                public void onClick(View view) {
                    if (!clicked) {
                        clicked = true;
                        UrlPinger.pingAll(new NetworkChecker(context), trackingUrls.getClickUrls());
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(Uri.parse(clickUrl));
                            context.startActivity(i);
                        } catch (Exception e) {
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            } catch (Exception e1) {
                                if (clickUrl.contains("market://")) {
                                    try {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl.replace("market://", "https://")));
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(i);
                                    } catch (Exception e2) {
                                        logger.error("ERROR", e2);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        // Covers the case where loadImage finished before render. If it finishes later, loadImage
        // posts the bitmap to imageView itself.
        if (image != null) {
            imageView.setImageBitmap(image);
        }
        // The image fills the layout and is centered in it.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(imageView, imageParams);
        mainLayout.setBackgroundResource(android.R.color.transparent);

        adEventListener.onReceived(new AdContainer(adContext,mainLayout), new AdInstanceListener() {
            @Override
            public void onLoaded() {

            }

            @Override
            public void onClosed() {

            }
        });
    }
}
