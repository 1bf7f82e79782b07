/*
 * Receives the outcome of an offer request through three methods: one for offers, one for none,
 * and one for a failure with its HTTP status and exception.
 */
package com.draratix.android.sdk.utility;

import com.draratix.android.sdk.api.data.OffersAvailableResponse;

/** Answers a {@link com.draratix.android.sdk.DraraTixPresentation#prepare} on the main thread. */
public interface OnOffersAvailableResponseListener {

    void onOffersAvailable(OffersAvailableResponse offersAvailableResponse);

    void onNoOffersAvailable(OffersAvailableResponse offersAvailableResponse);

    /**
     * @param error the HTTP status the offer service answered with, or -1 when it gave none
     * @param ex what went wrong
     */
    void onError(int error, Exception ex);
}
