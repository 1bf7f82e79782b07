/*
 * Single callback fired when a request engine finishes loading an ad.
 */
package welrenex;

/**
 * Told when a RequestEngine has loaded an ad.
 */
public interface AdLoadListener {
	void onLoaded();
}
