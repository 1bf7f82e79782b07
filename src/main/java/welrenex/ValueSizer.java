/*
 * Sizes a value by writing it through ObjectCodec into memory and counting the bytes.
 */
package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Measures a value as the length of its serialized form; a value that cannot be serialized counts 1.
 */
public class ValueSizer {

	public int sizeOf(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new ObjectCodec().write(value, bytes);
		} catch (IOException e) {
			// Returning 1 means a value that fails to write never counts as zero.
			return 1;
		}
		return bytes.size();
	}
}
