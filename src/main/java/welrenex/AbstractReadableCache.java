/*
 * Partial cache base whose contains treats a null result from get as an absent key.
 */
package welrenex;

public abstract class AbstractReadableCache<TKey, TValue> implements
        ReadableCache<TKey, TValue> {

    @Override
    public boolean contains(TKey key) throws ConversionException {
        return this.get(key) != null;
    }

}
