/*
 * Callback pair that reports initialization success, or failure with an AdZoneError code.
 */
package com.renriria.sdk;

public interface InitializationListener
{
    void onSuccess();
    void onFailure(AdZoneError error) ;
}
