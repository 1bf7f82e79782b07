/*
 * Marks a fetch or fallback chain that ended without any ad.
 */
package welrenex;

public class NoAdResult extends LoadedAd3 {
}
