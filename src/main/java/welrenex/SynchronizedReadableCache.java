package welrenex;

/**
 * Wraps a readable cache so that get and contains each run while holding this wrapper's monitor.
 * Calls made through the same wrapper never overlap.
 */
public class SynchronizedReadableCache<Key, Value> implements
        ReadableCache<Key, Value> {
    private final ReadableCache<Key, Value> delegate;

    public SynchronizedReadableCache(final ReadableCache<Key, Value> delegate) {
        super();
        this.delegate = delegate;

    }

    @Override
    public Value get(final Key key) throws ConversionException {
        synchronized (this) {
            return delegate.get(key);
        }

    }

    @Override
    public boolean contains(final Key key) throws ConversionException {
        // contains is forwarded to the delegate, not rebuilt from get, so the delegate's own rule
        // still applies.
        synchronized (this) {
            return delegate.contains(key);
        }
    }

}
