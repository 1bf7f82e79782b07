package welrenex;

/**
 * Told when an AdLoader2 has loaded an ad.
 */
public interface AdLoadListener {
	void onLoaded();
}
