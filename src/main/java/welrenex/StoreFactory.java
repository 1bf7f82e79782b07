/*
 * Stores each key's value as a file in one directory, with nothing cached in memory, so every call
 * goes to the file system. get and contains turn a key into a file name through the key converter
 * and the name format. set writes the serialized bytes to a dot-prefixed temporary file and
 * renames it over the value file, while a null value deletes the file instead.
 */
package welrenex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Builds KeyValueStores that keep one file per key in a directory. The key converter gives a
 * key's text and the file name format makes it a file name; the value converter gives the bytes
 * written. Each write goes to a temporary file first (named by the temporary name format, behind a
 * ".") and then replaces the value file. Setting null deletes the key's file.
 */
public final class StoreFactory {

    private StoreFactory() {
    }

    public static KeyValueStore create(File dir, StringKeyFormat fileNames, Converter keyConverter,
                                       StringKeyFormat tempNames, Converter valueConverter) {
        return new FileKeyValueStore(dir, fileNames, keyConverter, tempNames, valueConverter);
    }

    /**
     * One format serves both names, so the temporary file is the value file's name behind a dot:
     * key text "a b/c" gives "a+b%2Fc" and ".a+b%2Fc".
     */
    public static KeyValueStore create(File dir, Converter keyConverter, Converter valueConverter) {
        StringKeyFormat names = new StringKeyFormat();
        return new FileKeyValueStore(dir, names, keyConverter, names, valueConverter);
    }

    private static final class FileKeyValueStore implements KeyValueStore {
        private final File dir;
        private final StringKeyFormat fileNames;
        private final Converter keyConverter;
        private final StringKeyFormat tempNames;
        private final Converter valueConverter;

        FileKeyValueStore(File dir, StringKeyFormat fileNames, Converter keyConverter,
                          StringKeyFormat tempNames, Converter valueConverter) {
            this.dir = dir;
            this.fileNames = fileNames;
            this.keyConverter = keyConverter;
            this.tempNames = tempNames;
            this.valueConverter = valueConverter;
        }

        /**
         * The key converter must return a String; any other result ends in ClassCastException
         * rather than ConversionException.
         */
        private String keyText(Object key) throws ConversionException {
            return (String) keyConverter.serialize(key);
        }

        @Override
        public Object get(Object key) throws ConversionException {
            File file = new File(dir, fileNames.format(keyText(key)));
            // A key that was never set, or was set to null, has no file and reads as null.
            if (!file.exists()) {
                return null;
            }
            try {
                return valueConverter.deserialize(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                throw new ConversionException("Failed to read " + file, e);
            }
        }

        @Override
        public boolean contains(Object key) throws ConversionException {
            return new File(dir, fileNames.format(keyText(key))).exists();
        }

        @Override
        public void set(Object key, Object value) throws ConversionException {
            String text = keyText(key);
            File file = new File(dir, fileNames.format(text));
            if (value == null) {
                file.delete();
                return;
            }
            // The value converter must return a byte array here, and it runs before any file is
            // touched, so a failed conversion leaves the old value in place.
            byte[] bytes = (byte[]) valueConverter.serialize(value);
            File temp = new File(dir, "." + tempNames.format(text));
            // The directory is made on the first write; get and contains need no directory and
            // just report the key as absent.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
            } catch (IOException e) {
                throw new ConversionException("Failed to write " + file, e);
            }
            // The value file changes only when this rename succeeds, so a failed write leaves the
            // previous value readable.
            if (!temp.renameTo(file)) {
                throw new ConversionException("Failed to replace " + file);
            }
        }
    }
}
