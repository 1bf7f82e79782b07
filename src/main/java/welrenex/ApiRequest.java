package welrenex;

public class ApiRequest extends BaseError {
    /**
     * Arguments pass straight to BaseError in the same order.
     */
    public ApiRequest(String requestAction, String errorMessage, String displayErrorMessage) {
        super(requestAction, errorMessage, displayErrorMessage);
    }
}
