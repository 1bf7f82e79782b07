package welrenex;

/**
 * A null from get means the key is not cached.
 */
public interface ReadableCache<TKey, TValue> {

    /**
     * Gets the cached value associated with the given key. If the key is not found, returns null.
     */
    TValue get(TKey key) throws ConversionException;

    /**
     * Returns true if a value is cached for the given key.
     */
    boolean contains(TKey key) throws ConversionException;

}
