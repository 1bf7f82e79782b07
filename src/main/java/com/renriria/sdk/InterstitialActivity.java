package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * SDK interstitial component class responsible for showing the ad as an entire screen popup.
 */

public class InterstitialActivity
        extends Activity
{
    private RelativeLayout rootLayout;
    private RelativeLayout adContainer;
    private ImageView      closeButton;
    private InterstitialWebView adWebView;
    private InterstitialAdRequest adRequest = null;

    // key for fetching the adId from intent.
    public static final String INTENT_AD_REQUEST_KEY = "adRequestId";

    /**
     * Sets up the content view ie./container for interstitial ads.
     *
     * @param                None
     * @return               None
     */
    private void setupContentView()
    {
        AdZoneLogger.sharedLogger().debug("InterstitialActivity", "Set content view for Interstitial");
        try
        {
            // setup the root layout for the activity
            rootLayout = new RelativeLayout(this);
            rootLayout.setId(100);
            RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            //setup the container for the ad
            adContainer = new RelativeLayout(this);
            adContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));

            //setup the webview for the ad
            adWebView = new InterstitialWebView(this, null);
            adContainer.addView(adWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            //Setup close button
            adContainer.addView(createCloseButton());

            //set the adcontainer parent.
            adContainer.setBackgroundColor(Color.TRANSPARENT);
            rootLayout.addView(adContainer);

            setContentView(rootLayout, rootLayoutParams);
        }
        catch (Exception ex)
        {
            AdZoneLogger.sharedLogger().error("InterstitialActivity",
                    AdZoneError.E_30501.toString() + " Failed to set screen size for Intestitial.");
        }
    }

    /**
     * Closes the activity and hides the close button's container.
     *
     * @param                None
     * @return               None
     */
    private void closeActivity(){

        // The close button's parent, the ad container, is hidden before the activity finishes.
        if ( closeButton != null && closeButton.getParent() != null)
        {
            RelativeLayout rl = (RelativeLayout)closeButton.getParent();
            if ( rl != null )
            {
                rl.setVisibility(View.GONE);
            }
        }
        finish(); //closes the activity

    }

    /**
     * Disabling Application title and kill notification bar
     *
     * @param          None
     * @return         None
     */
    private void enforceFullScreen()
    {
        AdZoneLogger.sharedLogger().debug("InterstitialActivity", "Enforce full screen for Interstitial");
        try
        {
            // Window features must be requested before content is set, so this has to run before
            // setupContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE); // Disables title bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // Enables kill notification bar
        }
        catch (Exception ex)
        {
            AdZoneLogger.sharedLogger().error("InterstitialActivity", AdZoneError.E_30501.toString() + " failed to disable title bar for interstitial");
        }
    }

    private ImageView createCloseButton()
    {

        //Close button for ad container
        if ( closeButton != null)
        {
            return closeButton;
        }

        closeButton = new ImageView(this);

        Resources r = closeButton.getResources();
        closeButton.setBackground(r.getDrawable(R.drawable.close_button));


        RelativeLayout.LayoutParams closeButtonLayout = new RelativeLayout.LayoutParams(
                (int)r.getDimension(R.dimen.closeButtonWidth),
                (int)r.getDimension(R.dimen.closeButtonHeight)
        );
        // This pins the button to the top right corner.
        closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        int margins = (int)r.getDimension(R.dimen.closeButtonMargin);
        closeButtonLayout.setMargins(margins,margins,margins,margins);

        closeButton.setLayoutParams(closeButtonLayout);
        // The button starts hidden.
        closeButton.setVisibility(View.INVISIBLE);

        return closeButton;
    }

    /**
     * On create activity methods
     *
     * @param savedInstanceState save depicts the saved state of a activity lifecycle of Intersitial
     * @return None
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get the adRequest instance
        String adId = getIntent().getStringExtra(INTENT_AD_REQUEST_KEY);
        if (adId != null) {
            // The intent carries only the request id, so the request object itself is looked up
            // from AdZone.
            AdRequest request = AdZone.findRequest(adId);
            if (request != null) {
                this.adRequest = (InterstitialAdRequest)request;
            }
        }

        // Without a matching request nothing is shown and the activity closes straight away.
        if (adRequest == null) {
            AdZoneLogger.sharedLogger().error("InterstitialActivity", AdZoneError.E_30501 + " Failed to show Interstitial, ad unit information missing");
            closeActivity();
        } else {
            // Full screen is enforced before the content view is set.
            enforceFullScreen();
            setupContentView();

            try {
                // The request is unregistered before its views are attached. A failure here fails
                // the request with E_30501 and closes the activity.
                AdZone.unregisterRequest(this.adRequest);
                adRequest.attachViews(adWebView, closeButton);
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("InterstitialActivity", AdZoneError.E_30501.toString() + ", failed to render intertitial " + e.getMessage());
                adRequest.fail(AdZoneError.E_30501);
                finish(); // closes activity
            }
        }

    }

    /**
     * Clears the views and the ad request when the activity is destroyed.
     *
     * @param None
     * @throws None
     * @return None
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (rootLayout != null) {
            rootLayout.removeAllViews();
        }

        if (adContainer != null) {
            adContainer.removeAllViews();
        }

        if (adRequest != null) {
            // The listener gets OnCollapsed before the request is cleared, because after clearing
            // the request is of no further use.
            if (adRequest.adRequestListener != null) {
                adRequest.adRequestListener.OnCollapsed(adRequest);
            }
            adRequest.clear();
        }

        adWebView = null;
    }

    /**
     * Prevents the application from exiting until the content view indicates that it is allowed to exit.
     *
     * @param keyCode
     * @param event
     * @return boolean
     * @throws None
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            try {
                // The back key is consumed while back press is disabled, which
                // InterstitialAdRequest sets in its constructor. If this check throws, for example
                // with no request, the key falls through to the default handling and closes the
                // activity.
                if (adRequest.isBackPressEnabled()) {
                    return super.onKeyDown(keyCode, event);
                }
                else {
                    return true;
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("InterstitialActivity", "Failed to check if Ad can be closed, allowing Ad to be closed on back " + e.getMessage());
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // WebView implementation used for rendering an Interstitial
    // Captures the onVisibilityChanged events for usage within the ad event life cycle.
    class InterstitialWebView extends WebView {

        /**
         * Shared Constructor for the WebView.
         *
         * @param context
         * @param attrs
         * @return None
         * @throws None
         */
        public InterstitialWebView(Context context, AttributeSet attrs){
            // This is an inner class, so it reports visibility to the activity's current
            // adRequest.
            super(context, attrs);
        }

        /**
         * Overrides the default webview onVisibilityChanges to track visibility changes for the request type.
         *
         * @param changedView
         * @param visibility
         * @throws None
         * @return None
         */
        @Override
        public void onVisibilityChanged(@NonNull View changedView, int visibility) {
            if (adRequest != null) {
                if (visibility == View.VISIBLE) {
                    adRequest.setVisibility(true);
                }
                else {
                    adRequest.setVisibility(false);
                }
            }
        }
    }

}
