/*
 * Adds a show call to AdInstance, and showing is left entirely to the ad.
 */
package welrenex;

/**
 * A loaded AdColony ad, shown on its own once presented. No loader in this tree gives one (no
 * AdColony SDK is named), so InterstitialAdController's branch for it waits for such a loader.
 */
public interface ColonyAd extends AdInstance {

    void show();
}
