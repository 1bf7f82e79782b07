package welrenex;

/**
 * What an AdLoader gives back: an AdInstance when an ad was loaded, otherwise an EmptyAd.
 */
public interface Ad {
}
