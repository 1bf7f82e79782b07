/*
 * Returned when a placement percentage check stops fetch before loading.
 */
package welrenex;

public class SkippedAdResult extends LoadedAd3 {
}
