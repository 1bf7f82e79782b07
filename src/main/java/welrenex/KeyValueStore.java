/*
 * Adds writing to ReadableCache; set may fail with a ConversionException when the value cannot be
 * stored.
 */
package welrenex;

/**
 * A ReadableCache whose values can be set; setting null removes the key where the store allows it.
 */
public interface KeyValueStore<TKey, TValue> extends ReadableCache<TKey, TValue> {

    void set(TKey key, TValue value) throws ConversionException;
}
