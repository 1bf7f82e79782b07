/*
 * Optional lifecycle hooks for a loaded ad; an implementation overrides only the events it cares
 * about, and the rest do nothing.
 */
package welrenex;

/**
 * Events of a loaded ad. Each network reports the ones it knows, so every method has an empty
 * default.
 */
public interface AdInstanceListener {
	default void onLoaded() {
	}

	default void onOpened() {
	}

	default void onClosed() {
	}

	default void onShown() {
	}

	default void onAdOpened() {
	}

	default void onAdShown() {
	}

	default void onAdClicked() {
	}

	default void onAdClosed() {
	}

	default void onAdDismissed() {
	}
}
