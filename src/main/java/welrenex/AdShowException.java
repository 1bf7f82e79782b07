/*
 * Checked exception with no members, so instances carry no message or cause.
 */
package welrenex;

public class AdShowException extends Exception {
}
