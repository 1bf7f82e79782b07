/*
 * Reuses BaseError's fields to hold an API call's action, response body and status code text.
 */
package welrenex;

public class ApiResponse extends BaseError {
    /**
     * Arguments pass straight to BaseError in the same order.
     */
    public ApiResponse(String requestAction, String errorMessage, String displayErrorMessage) {
        super(requestAction, errorMessage, displayErrorMessage);
    }
}
