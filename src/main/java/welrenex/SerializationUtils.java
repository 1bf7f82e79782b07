package welrenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utility methods for serializing and deserializing Objects.
 *
 */
public class SerializationUtils {

    private static final Logger logger = LoggerFactory.getLogger(SerializationUtils.class);

    private SerializationUtils() {
        // Prevent instantiation of this class. All methods are static.
    }

    /**
     * Convert a byte array back into a Unit. It can be of any type, but its backing class must be Serializable.
     *
     * @param bytes the byte array to deserialize
     * @param <T>   the type of object we expect to return
     * @return The object read from the array.
     */
    public static <T> T deserialize(byte[] bytes) throws IOException, ClassNotFoundException {

        if (bytes == null) {
            // Null fails fast here with a tagged message rather than inside the stream.
            throw new NullPointerException("<DataUtils><2>, bytes cannot be null");
        }

        // Throws IOException if the bytes do not start with a Java serialization stream header.
        ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(bytes));
        // Unchecked cast: a wrong T surfaces as ClassCastException where the caller assigns the
        // result.
        T unit = (T) oin.readObject();

        return unit;
    }

    /**
     * Serialize an object to a byte array. The object can be of any type, but its backing class must be Serializable.
     *
     * @param object The object to serialize.
     * @return byte array representing the unit
     */
    public static byte[] serialize(Object object) throws IOException {

        if (object == null) {
            throw new NullPointerException("<DataUtils><1>, object cannot be null");
        }

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream ostream = new ObjectOutputStream(byteOut);
        ostream.writeObject(object);
        // Flush and close before toByteArray so buffered block data reaches byteOut.
        ostream.flush();
        ostream.close();
        return byteOut.toByteArray();
    }

}
