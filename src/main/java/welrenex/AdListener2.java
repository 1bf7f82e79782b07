package welrenex;

/**
 * Told by a renderer when the user clicks its ad.
 */
public interface AdListener2 {
	void onClicked();
}
