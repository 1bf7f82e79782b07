/*
 * Declares one no-argument, no-result method for stopping work under way.
 */
package welrenex;

/**
 * Something in progress that can be called off.
 */
public interface Cancelable {
	void cancel();
}
