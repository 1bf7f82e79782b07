/*
 * Keeps values in a plain HashMap for the life of the object, and nothing is written out.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

/**
 * A KeyValueStore held in a HashMap.
 */
public class InMemoryKeyValueStore<TKey, TValue> implements KeyValueStore<TKey, TValue> {

    /**
     * HashMap allows null keys and values, so contains can be true for a key whose get returns
     * null.
     */
    private final Map<TKey, TValue> values = new HashMap<TKey, TValue>();

    @Override
    public TValue get(TKey key) {
        return values.get(key);
    }

    @Override
    public boolean contains(TKey key) {
        return values.containsKey(key);
    }

    @Override
    public void set(TKey key, TValue value) {
        values.put(key, value);
    }
}
