package com.renriria.sdk;

/**
 * Ad request lifecycle Listener
 */
public interface AdRequestListener {

    /**
     * Ad request Loaded
     */
    void OnLoaded(AdRequest adRequest);

    /**
     * Ad request Clicked
     */
    void OnClicked(AdRequest adRequest);

    /**
     * Ad request Expanded
     */
    void OnExpanded(AdRequest adRequest);

    /**
     * Ad request Collapsed
     */
    void OnCollapsed(AdRequest adRequest);

    /**
     * Ad request has Failed
     */
    void OnFailed(AdRequest adRequest, AdZoneError stateReason);
}
