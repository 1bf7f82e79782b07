/*
 * A checked exception carrying a message and, from the second constructor, the underlying cause.
 */
package welrenex;

/**
 * A request to the API failed: no connection, or an error status from both hosts.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
