/*
 * Declares an action with no arguments and no result, run through execute.
 */
package welrenex;

public interface Callback {
	void execute();
}
