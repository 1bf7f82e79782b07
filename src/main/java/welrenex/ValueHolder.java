package welrenex;

/**
 * Unsynchronized holder: get returns whatever set last stored, or null before any set.
 */
public class ValueHolder<Value> implements MutableValueSupplier<Value> {

	private Value value;
	
	@Override
	public void set(final Value value) {
		this.value = value;
		
	}

	@Override
	public Value get() {
		return this.value;
	}
}
