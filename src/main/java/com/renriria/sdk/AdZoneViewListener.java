/*
 * Ad event callbacks from AdZoneView, each given the view itself; failures also carry an
 * AdZoneError code.
 */
package com.renriria.sdk;

public interface AdZoneViewListener {

    void OnClicked(AdZoneView adView);

    void OnCollapsed(AdZoneView adView);

    void OnExpanded(AdZoneView adView);

    void OnFailed(AdZoneView adView, AdZoneError code);

    void OnLoaded(AdZoneView adView);
}
