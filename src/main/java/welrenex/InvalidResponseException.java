/*
 * An ApiException whose cause is the failure met while reading the answer.
 */
package welrenex;

/**
 * The API answered, but its answer could not be read.
 */
public class InvalidResponseException extends ApiException {

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
