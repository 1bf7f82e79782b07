/*
 * Converts strings to UTF-8 bytes and back without throwing; malformed bytes decode to replacement
 * characters.
 */
package welrenex;

import java.nio.charset.StandardCharsets;

/**
 * Text to its UTF-8 bytes and back.
 */
public class ByteArrayConverter implements Converter<byte[], String> {

    @Override
    public byte[] serialize(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String deserialize(byte[] stored) {
        return new String(stored, StandardCharsets.UTF_8);
    }
}
