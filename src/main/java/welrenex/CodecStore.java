/*
 * Wraps a store of stored forms S and converts on the way in and out: get deserializes what the
 * inner store holds, and set serializes before writing. Null passes through unconverted both ways,
 * so a missing key reads as null.
 */
package welrenex;

/**
 * A store of values kept in another store in their converted form.
 */
public class CodecStore<K, S, V> implements KeyValueStore<K, V> {
	private final KeyValueStore<K, S> store;
	private final Converter<S, V> codec;

	public CodecStore(KeyValueStore<K, S> store, Converter<S, V> codec) {
		this.store = store;
		this.codec = codec;
	}

	@Override
	public V get(K key) throws ConversionException {
		S stored = store.get(key);
		return stored == null ? null : codec.deserialize(stored);
	}

	@Override
	public boolean contains(K key) throws ConversionException {
		return store.contains(key);
	}

	@Override
	public void set(K key, V value) throws ConversionException {
		store.set(key, value == null ? null : codec.serialize(value));
	}
}
