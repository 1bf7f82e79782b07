/*
 * Copies one stream into another through an 8 KB buffer, writing only the n bytes each read
 * filled.
 */
package welrenex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	/**
	 * Copies until the end of input; neither stream is closed.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = input.read(buffer)) != -1;) {
			output.write(buffer, 0, n);
		}
	}
}
