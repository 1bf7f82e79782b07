/*
 * Checked exception for load and render failures, with an optional cause.
 */
package welrenex;

/**
 * An ad could not be loaded or rendered.
 */
public class AdError extends Exception {

	public AdError(String message) {
		super(message);
	}

	public AdError(String message, Throwable cause) {
		super(message, cause);
	}
}
