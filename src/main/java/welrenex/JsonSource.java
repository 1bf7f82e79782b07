/*
 * A JSONTokener over a string, which JsonObject's parsing constructor reads.
 */
package welrenex;

import org.json.JSONTokener;

/**
 * JSON text to be parsed.
 */
public class JsonSource extends JSONTokener {

    public JsonSource(String text) {
        super(text);
    }
}
