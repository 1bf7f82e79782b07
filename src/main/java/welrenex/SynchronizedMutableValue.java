package welrenex;

/**
 * Wraps another mutable supplier so that set and get each run while holding this wrapper's
 * monitor, one call at a time per wrapper instance.
 */
public class SynchronizedMutableValue<T> implements MutableValueSupplier<T> {
	
	private final MutableValueSupplier<T> delegate;
	
	public SynchronizedMutableValue(final MutableValueSupplier<T> delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public void set(final T value) throws ConversionException {
		synchronized(this) {
			delegate.set(value);
		}
		
	}

	@Override
	public T get() throws ConversionException {
		synchronized(this) {
			return delegate.get();
		}
	}

}
