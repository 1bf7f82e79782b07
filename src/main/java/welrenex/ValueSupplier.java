package welrenex;

/**
 * Single-method source of a value; get may fail with ConversionException.
 */
public interface ValueSupplier<TValue> {

    /**
     * Get the value
     */
    TValue get() throws ConversionException;

}
