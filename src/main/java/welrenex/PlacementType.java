/*
 * Lists four placement kinds: two after-exit variants, interstitial and banner.
 */
package welrenex;

public enum PlacementType {
	AFTER_EXIT_BACK,
	AFTER_EXIT_HOME,
	INTERSTITIAL,
	BANNER;
}
