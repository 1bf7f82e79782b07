/*
 * Stand-in for Google Mobile Ads: the AdMob mediation adapter class, named only as the key of a
 * request's network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
