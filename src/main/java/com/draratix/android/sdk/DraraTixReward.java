/*
 * Fixed once built; DraraTixPresentation sends each field as a key of one item in the rewards
 * array.
 */
package com.draratix.android.sdk;

/** A virtual currency that offers pay out in: an offer's payout times the multiplier, at most maximum. */
public class DraraTixReward {

    /**
     * Boxed, so a null id or multiplier is left out of the request JSON.
     */
    final Long id;
    final Float multiplier;
    final int maximum;
    final String name;

    public DraraTixReward(Long id, Float multiplier, int maximum, String name) {
        this.id = id;
        this.multiplier = multiplier;
        this.maximum = maximum;
        this.name = name;
    }
}
