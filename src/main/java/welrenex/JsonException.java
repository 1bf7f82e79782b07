/*
 * Lets JSON reads fail without checked-exception handling at every call site.
 */
package welrenex;

/**
 * Unchecked form of org.json's JSONException: missing keys, wrong types, malformed text.
 */
public class JsonException extends RuntimeException {

    public JsonException(Throwable cause) {
        super(cause);
    }
}
