/*
 * Java serialization of one object per stream, which Serializer uses to turn values into bytes.
 */
package welrenex;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes one object to a stream with Java serialization, and reads it back.
 */
public class ObjectCodec {

	/**
	 * Flushes so the bytes reach output; the stream is left open for the caller.
	 */
	public void write(Object value, OutputStream output) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(output);
		objects.writeObject(value);
		objects.flush();
	}

	public Object read(InputStream input) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(input).readObject();
	}
}
