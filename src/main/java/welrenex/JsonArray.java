/*
 * Wraps an org.json array so that reads by index throw the unchecked JsonException instead of the
 * checked JSONException. Values go in through unwrap, and nested arrays and objects come out as
 * new wrappers around the same org.json instances.
 */
package welrenex;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array over org.json whose failures are unchecked JsonExceptions.
 */
public class JsonArray {

    /**
     * Package-visible so that unwrap can reach it; the wrapping constructor keeps the given array
     * itself, not a copy.
     */
    final JSONArray json;

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public JsonArray() {
        this(new JSONArray());
    }

    /**
     * Hands org.json the raw JSONObject or JSONArray behind a wrapper; any other value, null
     * included, passes through unchanged.
     */
    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).json;
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).json;
        }
        return value;
    }

    public int size() {
        return json.length();
    }

    public void put(Object value) {
        json.put(unwrap(value));
    }

    public int getInt(int index) {
        try {
            return json.getInt(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getObject(int index) {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getArray(int index) {
        try {
            return new JsonArray(json.getJSONArray(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
