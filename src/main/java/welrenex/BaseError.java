/*
 * An immutable set of three texts, of which only the body has a getter. toString joins all three
 * as "action: body message" and prints "null" for any missing part.
 */
package welrenex;

/**
 * An action's name, a body (e.g. the text an API call answered) and a message.
 */
public class BaseError {

    private final String action;
    private final String body;
    private final String message;

    public BaseError(String action, String body, String message) {
        this.action = action;
        this.body = body;
        this.message = message;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return action + ": " + body + " " + message;
    }
}
