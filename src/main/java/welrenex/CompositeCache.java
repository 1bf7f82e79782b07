/*
 * Treats an ordered list of stores as one store, and list order decides which store answers a read
 * first.
 */
package welrenex;

import java.util.List;

/**
 * Stores asked in order: a value is read from the first store that has it and written to all of
 * them. With copyBack, a value found in a later store is also written to the stores before it.
 */
public class CompositeCache<K, V> implements KeyValueStore<K, V> {
	private final List<KeyValueStore<K, V>> stores;
	private final boolean copyBack;

	public CompositeCache(List<KeyValueStore<K, V>> stores, boolean copyBack) {
		this.stores = stores;
		this.copyBack = copyBack;
	}

	@Override
	public V get(K key) throws ConversionException {
		for (int i = 0; i < stores.size(); i++) {
			V value = stores.get(i).get(key);
			if (value != null) {
				// With copyBack, a hit in store 2 writes the value into stores 0 and 1. A hit in
				// store 0 copies nothing.
				for (int j = 0; copyBack && j < i; j++) {
					stores.get(j).set(key, value);
				}
				return value;
			}
		}
		// Null when no store holds a non-null value. With an empty list, get is always null.
		return null;
	}

	/**
	 * Can be true while get returns null, since this asks each store's contains rather than
	 * reading a value.
	 */
	@Override
	public boolean contains(K key) throws ConversionException {
		for (KeyValueStore<K, V> store : stores) {
			if (store.contains(key)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void set(K key, V value) throws ConversionException {
		for (KeyValueStore<K, V> store : stores) {
			store.set(key, value);
		}
	}
}
