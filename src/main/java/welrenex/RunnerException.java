/*
 * Checked, so callers that send a batch must handle the failure, with or without a cause.
 */
package welrenex;

/**
 * A batch could not be sent.
 */
public class RunnerException extends Exception {

    public RunnerException(String message) {
        super(message);
    }

    public RunnerException(String message, Throwable cause) {
        super(message, cause);
    }
}
