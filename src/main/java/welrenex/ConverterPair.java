/*
 * Composes two converters through an intermediate type M, so each stage can be reused on its own.
 */
package welrenex;

/**
 * Chains two converters: a value goes through first, then its result through second (e.g. a job
 * to JSON text, then the text to bytes); reading runs the other way.
 */
public class ConverterPair<S, M, V> implements Converter<S, V> {

    private final Converter<M, V> first;
    private final Converter<S, M> second;

    public ConverterPair(Converter<M, V> first, Converter<S, M> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public S serialize(V value) throws ConversionException {
        // Order matters: first runs innermost on write and outermost on read, so the stages undo
        // each other in reverse.
        return second.serialize(first.serialize(value));
    }

    @Override
    public V deserialize(S stored) throws ConversionException {
        return first.deserialize(second.deserialize(stored));
    }
}
