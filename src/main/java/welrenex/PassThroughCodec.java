/*
 * An identity Converter, for stores whose values need no conversion.
 */
package welrenex;

/**
 * Stores values as they are.
 */
public class PassThroughCodec<V> implements Converter<V, V> {

	@Override
	public V serialize(V value) {
		return value;
	}

	@Override
	public V deserialize(V stored) {
		return stored;
	}
}
