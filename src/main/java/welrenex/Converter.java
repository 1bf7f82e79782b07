/*
 * serialize turns a V into its stored S, and deserialize turns an S back.
 */
package welrenex;

/**
 * Two-way conversion between a value V and its stored form S.
 */
public interface Converter<S, V> {

    S serialize(V value) throws ConversionException;

    V deserialize(S stored) throws ConversionException;
}
