package com.renriria.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * View class that wraps the AdZone ad objects.
 * This is the view that should be instantiated
 * by the developer of an app.
 */

public class AdZoneView extends FrameLayout {
    // Create instance of WebView to render ad
    private WebView adWebView = null;

    // Request listener that forwards ad request events to the view listener.
    private AdRequestListener adRequestListener = null;

    // request for showing the ad.
    private AdRequest expandableRequest  = null;

    // size of ad. This param can be set by using attributes in XML or
    // manually through the setAdSize method
    private AdZoneExpandableType expandableType = AdZoneExpandableType.BANNER; //default BANNER

    // optional listener that can be be passed by the caller when loading and ad.
    private AdZoneViewListener listener = null;

    /**
     * Constructor that enables creating an instance programmatically by specifying
     * AdZoneExpandable values
     *
     * @param context the android context that this view should be tied to
     * @param attributeSet The XML attributes that was set on the general layout
     * @param type expandable type to use; when null it is read from the attributes
     * @return None
     * @throws None
     */
    public AdZoneView(Context context, AttributeSet attributeSet, AdZoneExpandableType type){
        // Style attributes are read with the theme inside readExpandableType, so only the context
        // and attribute set go to the superclass.
        super(context, attributeSet);

        // make the expandable type available everywhere
        if(type != null) {
            expandableType = type;
        } else {
            expandableType = readExpandableType(context, attributeSet);
            // readExpandableType returns null only when the context is null, and BANNER is then
            // used.
            if (expandableType == null) {
                expandableType = AdZoneExpandableType.BANNER;
            }
        }
        // This must run after expandableType is set, because the WebView is sized from it.
        setupWebView(context);
    }

    /**
     * Constructor that takes only the standard Views paramaters. This is the constructor
     * that will be invoked thru the UI layout using XML files.
     *
     * @param context the android context that this view should be tied to.
     * @param attributeSet The XML attributes that was set on the general layout
     * @return None
     * @throws None
     */
    public AdZoneView(Context context, AttributeSet attributeSet){
        this(context, attributeSet, null);
    }

    /**
     * Constructor that takes only a Context as the parameter. The expandable
     * type in this case falls back to AdZoneExpandableType.BANNER when none is set.
     *
     * @param context the android context that this view should be tied to.
     * @return None
     * @throws None
     */
    public AdZoneView(Context context){
        // With a null attribute set the integer attribute falls back to 0, and the type is mapped
        // from that value.
        this(context, null);
    }

    /**
     * Parses the ui layout looking for values for the AdZoneExpandableType.
     * Falls back to BANNER if the XML layout cannot be read. Range validation isnt
     * done.
     *
     * @param context the android context that this view should be tied to.
     * @param attrs The XML attributes that was set on the general layout
     * @return AdZoneExpandableType, or null without a context
     * @throws None
     */
    private AdZoneExpandableType readExpandableType(Context context, AttributeSet attrs) {
        if(context == null){
            return null;
        }
        // The TypedArray is recycled in the finally block, whether or not reading the attribute
        // throws.
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdZoneExpandable, 0, 0);
        // If reading or mapping throws, the method still returns BANNER and logs E_30300.
        AdZoneExpandableType type = AdZoneExpandableType.BANNER;
        try{
            int customSize = arr.getInteger(R.styleable.AdZoneExpandable_expandableType, 0);
            type = AdZoneExpandableType.expandableTypeFromInt(customSize);
        } catch (Exception ex) {
            AdZoneLogger.sharedLogger().error("AdZoneView", AdZoneError.E_30300.toString() + " Encountered issues while reading expandable type from UI layouts ");
        } finally{
            arr.recycle();
        }
        return type;
    }

    /**
     * AllocatesAdRequestListener
     *
     * @param None
     * @throws None
     * @return None
     */
    private void createAdRequestListener(){
        // lazy inflation of adRequestListener
        if(adRequestListener == null) {
            // Each callback reads the listener at the time of the event, so events go to whichever
            // listener the latest loadAd stored. Events are dropped while it is null.
            adRequestListener = new AdRequestListener() {
                @Override
                public void OnClicked(AdRequest request) {
                    if(listener != null) {
                        listener.OnClicked(AdZoneView.this);
                    }
                }

                @Override
                public void OnCollapsed(AdRequest request) {
                    if(listener != null) {
                        listener.OnCollapsed(AdZoneView.this);
                    }
                }

                @Override
                public void OnExpanded(AdRequest request) {
                    if(listener != null) {
                        listener.OnExpanded(AdZoneView.this);
                    }
                }

                @Override
                public void OnFailed(AdRequest request, AdZoneError code) {
                    if(listener != null) {
                        listener.OnFailed(AdZoneView.this, code);
                    }
                }

                @Override
                public void OnLoaded(AdRequest request) {
                    if(listener != null) {
                        listener.OnLoaded(AdZoneView.this);
                    }
                }
            };
        }
    }

    /**
     * Creates the ad WebView and sizes it and this view to the expandable type.
     *
     * @param context the android context that the WebView should be tied to.
     * @throws None
     * @return None
     */
    private void setupWebView(Context context) {
        // The forwarding listener must exist before any request is created in loadAd, which passes
        // it on without checking it.
        createAdRequestListener();
        adWebView = new WebView(context);

        // measure the size for the webview
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Values are in dp and converted with truncation, for example 50 dp at density 1.5 gives
        // 75 px.
        int width = FMSDKUtils.convertToPixels(expandableType.getWidth(), dm);
        int height = FMSDKUtils.convertToPixels(expandableType.getHeight(), dm);

        // enforce the config size for both the webview
        // and its parent.

        ViewGroup.LayoutParams flp = this.getLayoutParams();
        // When this view has no layout params yet, it fills its parent and only the WebView gets
        // the fixed pixel size. Existing params are overwritten with that size.
        if (flp == null) {
            flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            flp.width = width;
            flp.height = height;
        }
        this.setLayoutParams(flp);

        RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(width, height);
        adWebView.setLayoutParams(wlp);
        this.addView(adWebView);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.requestLayout();
    }

    /**
     * Adjusts the size of the View to match the type of Ad returned from the ad server
     *
     * @param None
     * @throws None
     * @return None
     */
    private void adjustSizeToAd() {
        if(adWebView != null) {
            AdZoneLogger.sharedLogger().debug("AdZoneView", "Adjust size based on ad size " + expandableType.toString());

            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // These MATCH_PARENT values are used only if expandableType is null.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (expandableType != null) {
                width = FMSDKUtils.convertToPixels(expandableType.getWidth(), dm);
                height = FMSDKUtils.convertToPixels(expandableType.getHeight(), dm);
            }

            // set display value and also adjust the parent.
            ViewGroup.LayoutParams flp = this.getLayoutParams();
            // Both this view and the WebView are resized, so the container and the ad area stay
            // the same size.
            if (flp != null) {
                flp.width = width;
                flp.height = height;
            } else {
                flp = new FrameLayout.LayoutParams(width, height);
            }
            this.setLayoutParams(flp);

            // now modify the ad view layout
            ViewGroup.LayoutParams wlp = adWebView.getLayoutParams();
            if (wlp == null) {
                wlp = new RelativeLayout.LayoutParams(width, height);
            } else {
                wlp.width = width;
                wlp.height = height;
            }
            adWebView.setLayoutParams(wlp);
            this.requestLayout();
        }
    }

    /**
     * Updates the view bounds when the onMeasure is called.
     *
     * @param None
     * @throws None
     * @return View bounds
     */
    private Rect updateViewBounds(){
        Rect bounds = new Rect();
        bounds.set((int)this.getX(), (int) this.getY(), this.getWidth(), this.getHeight());
        return bounds;
    }

    /**
     * Resets the ad assiciated with this view.
     *
     * @param None
     * @throws None
     * @return None
     */
    public void clearAd() {
        // A failure while clearing is reported to the listener as E_30700 and is not thrown to the
        // caller.
        try {
            if (expandableRequest != null) {
                expandableRequest.clear();
            }
        } catch (Exception ex) {
            if (this.listener != null) {
                this.listener.OnFailed(this, AdZoneError.E_30700);
            }
        }
    }

    /**
     * Getter for the expandable type
     *
     * @param None
     * @throws None
     * @return AdZoneExpandableType
     */
    public AdZoneExpandableType getAdExpandableType(){
        return expandableType;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    AdRequestListener getAdRequestListener() {
        return adRequestListener;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    WebView getAdWebView() {
        return adWebView;
    }

    AdZoneViewListener getAdZoneViewListener() {
        return listener;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    AdRequest getExpandableRequest() {
        return expandableRequest;
    }

    /**
     * Loads an ad for the given identifier into this view.
     *
     * @param zoneId - identifier of the ad to load
     * @param listener - optional listener for the ad events
     * @throws None
     * @return None
     */
    public void loadAd(String zoneId, AdZoneViewListener listener){

        // A null or empty id only reports E_30400. The previous request and listener are left in
        // place.
        if (TextUtils.isEmpty(zoneId)) {
            if (listener != null) {
                listener.OnFailed(this, AdZoneError.E_30400);
            }
        }
        else {
            // Any earlier request is cleared before it is replaced, so only one request is tied to
            // this view.
            if (expandableRequest != null) {
                expandableRequest.clear();
            }
            this.listener = listener;
            if (adWebView == null) {
                adWebView = new WebView(this.getContext());
            }

            // The size is tagged on the WebView before the request is created from it. Later
            // setAdSize calls resize the views but do not update this tag.
            adWebView.setTag(R.id.FM_WebViewSize, expandableType);
            expandableRequest = AdZone.createExpandableRequest(adWebView, zoneId, adRequestListener);
        }

    }

    /**
     * Measures the Ad Space and updates the view bounds.
     *
     * @param widthMeasureSpec - width of the wrapping layout
     * @param heightMeasureSpec - height of the wrapping layout
     * @throws None
     * @return None
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        synchronized (this){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            updateViewBounds();
        }
    }

    /**
     * Overrides the default view onVisibilityChanged to track visibility changes for the request type.
     *
     * @param changedView
     * @param visibility
     * @throws None
     * @return None
     */
    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // Both INVISIBLE and GONE are reported to the request as not visible.
        if (expandableRequest != null) {
            if (visibility == View.VISIBLE) {
                expandableRequest.setVisibility(true);
            } else {
                expandableRequest.setVisibility(false);
            }
        }
    }

    /**
     * Sets the size of the ad type that should be displayed. This method will be
     * useful to over-write the attributes that are set on the xml layout
     *
     * @param type constrained to AdZoneExpandableType and cannot be null
     * @throws None
     * @return this view
     */
    public AdZoneView setAdSize(@NonNull AdZoneExpandableType type) {
        // The type is applied to the layout right away and the view is returned, so calls can be
        // chained.
        this.expandableType = type;
        adjustSizeToAd();
        return this;
    }

    /**
     * Shows the ad by setting visibility to be true for the ad.
     *
     * @param None
     * @throws None
     * @return None
     */
    public void showAd() {
        // When there is no request or it is not ready, the listener gets E_30502 and the
        // visibility is not changed.
        if (expandableRequest != null && expandableRequest.isReadyToShow()) {
            expandableRequest.Show();
            this.setVisibility(VISIBLE);
        }
        else {
            if (listener != null) {
                listener.OnFailed(this, AdZoneError.E_30502);
            }
        }
    }
}
