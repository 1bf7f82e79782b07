/*
 * Wraps an org.json object so that lookups by name throw the unchecked JsonException rather than
 * the checked JSONException. Text is parsed through a JsonSource tokener, and stored values go
 * through JsonArray.unwrap. Nested objects and arrays that are read out come back as new wrappers
 * around the same org.json instances, so changes made through them show in this object.
 */
package welrenex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object over org.json whose failures are unchecked JsonExceptions.
 */
public class JsonObject {

    /**
     * Shared with JsonArray.unwrap, which gives this raw object to org.json when a JsonObject is
     * nested inside another.
     */
    final JSONObject json;

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonObject() {
        this(new JSONObject());
    }

    /**
     * Malformed text fails with a JsonException, thrown by the JsonSource constructor that parses
     * it.
     */
    public JsonObject(String text) {
        this(new JsonSource(text));
    }

    public JsonObject(JsonSource source) {
        try {
            json = new JSONObject(source);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean has(String name) {
        return json.has(name);
    }

    /**
     * A missing name, or a value that is not a number, throws a JsonException.
     */
    public int getInt(String name) {
        try {
            return json.getInt(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public long getLong(String name) {
        try {
            return json.getLong(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(String name) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String name) {
        try {
            return json.getBoolean(name);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getObject(String name) {
        try {
            return new JsonObject(json.getJSONObject(name));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getArray(String name) {
        try {
            return new JsonArray(json.getJSONArray(name));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Wrapped values are stored in their raw org.json form, so the tree below stays plain
     * org.json.
     */
    public void put(String name, Object value) {
        try {
            json.put(name, JsonArray.unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
