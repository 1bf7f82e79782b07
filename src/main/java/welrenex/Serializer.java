/*
 * A Converter between values and byte arrays through an ObjectCodec; each call uses a fresh
 * in-memory stream.
 */
package welrenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Turns values into bytes and back through an ObjectCodec.
 */
public class Serializer<V> implements Converter<byte[], V> {
	private final ObjectCodec codec;

	public Serializer(ObjectCodec codec) {
		this.codec = codec;
	}

	@Override
	public byte[] serialize(V value) throws ConversionException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			codec.write(value, bytes);
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new ConversionException("could not serialize " + value, e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public V deserialize(byte[] stored) throws ConversionException {
		try {
			// The cast is unchecked, so a wrong stored type shows up only where the caller uses
			// the value.
			return (V) codec.read(new ByteArrayInputStream(stored));
		} catch (Exception e) {
			throw new ConversionException("could not deserialize", e);
		}
	}
}
