/*
 * Loads one value lazily from an optional source into a key-value store under a fixed key, then
 * serves it from the store. A private in-memory flag store records whether the key is known to
 * hold a real value. A false flag makes get return null without asking the source again.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class CachingValueProvider<T> implements MutableValueSupplier<T> {
	
	private static final Logger logger = LoggerFactory.getLogger(CachingValueProvider.class);
    private final KeyValueStore<String, T> store;
    private final KeyValueStore<String, Boolean> flags = new InMemoryKeyValueStore<String, Boolean>();
    private final ValueSupplier<T> source;
    private final String key;
    private final String providerName;
    
    public CachingValueProvider(final String key, final KeyValueStore<String, T> store, final ValueSupplier<T> source) {
        this(key, store, source, "provider-default");
    }

    public CachingValueProvider(final String key, final KeyValueStore<String, T> store, final ValueSupplier<T> source, final String providerName) {
        this.key = key;
        this.providerName = providerName;
        this.store = store;
        this.source = source;
    }
    
    @Override
    public void set(final T value) throws ConversionException {
    	this.store.set(this.key, value);
        // A null value stores a false flag, so later gets return null straight away instead of
        // falling back to the source.
        this.flags.set(this.key, value != null);
    }

    @Override
    public T get() throws ConversionException {
        T toReturn = this.store.get(this.key);
        if (toReturn == null) {
            // contains is tested first, so the Boolean flag is only read and negated when the key
            // actually has one.
            if (this.flags.contains(this.key) && !this.flags.get(this.key)) {
                return null;
            }
            if (this.source != null) {
                toReturn = this.source.get();
                this.store.set(this.key, toReturn);
                // The flag is set true even when the source returned null, so the next get finds
                // the store empty and the true flag, and asks the source again.
                this.flags.set(this.key, true);
            } else {
                // With no source the key is marked false, so repeated gets return null cheaply
                // until set stores a value.
                this.flags.set(this.key, false);
                toReturn = null;
            }
        }
        return  toReturn;
    }
}
