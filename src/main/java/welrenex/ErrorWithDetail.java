/*
 * Builds a BaseError from a message and suggestion, with empty middle argument.
 */
package welrenex;

public class ErrorWithDetail extends BaseError {

    public ErrorWithDetail(String aMessage, String suggestion) {
        super(aMessage, "", suggestion);
    }

}
