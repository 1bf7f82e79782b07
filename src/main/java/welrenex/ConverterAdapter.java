/*
 * Forwards serialize and deserialize to the wrapped converter unchanged and adds no conversion of
 * its own.
 */
package welrenex;

/**
 * Gives an untyped Converter (the job and list converters implement Converter raw) a typed face.
 */
public class ConverterAdapter<S, V> implements Converter<S, V> {

    /**
     * Generic types are checked only at compile time, so a raw converter can still fail inside its
     * own casts.
     */
    private final Converter<S, V> converter;

    public ConverterAdapter(Converter<S, V> converter) {
        this.converter = converter;
    }

    @Override
    public S serialize(V value) throws ConversionException {
        return converter.serialize(value);
    }

    @Override
    public V deserialize(S stored) throws ConversionException {
        return converter.deserialize(stored);
    }
}
