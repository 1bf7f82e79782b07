/*
 * One-method callback a renderer calls on each click of its ad.
 */
package welrenex;

/**
 * Told by a renderer when the user clicks its ad.
 */
public interface AdClickListener {
	void onClicked();
}
