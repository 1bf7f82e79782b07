/*
 * Checked exception that carries only a message string.
 */
package welrenex;

public class LoadException extends Exception {

	public LoadException(String string) {
		super(string);
	}
}
