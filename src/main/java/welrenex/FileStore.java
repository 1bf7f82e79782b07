package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bytes kept in one file per key inside a directory. When the files add up to more than the
 * maximum, the least recently written ones are deleted.
 */
public class FileStore implements KeyValueStore<String, byte[]> {
	private final File dir;
	private final int maxBytes;

	private FileStore(File dir, int maxBytes) {
		this.dir = dir;
		this.maxBytes = maxBytes;
	}

	public static FileStore create(File dir, int maxBytes) {
		dir.mkdirs();
		return new FileStore(dir, maxBytes);
	}

	@Override
	public synchronized byte[] get(String key) throws ConversionException {
		File file = file(key);
		if (!file.isFile()) {
			return null;
		}
		try (InputStream input = new FileInputStream(file)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			StreamUtils.copy(input, bytes);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new ConversionException("could not read " + file, e);
		}
	}

	@Override
	public synchronized boolean contains(String key) throws ConversionException {
		return file(key).isFile();
	}

	@Override
	public synchronized void set(String key, byte[] value) throws ConversionException {
		File file = file(key);
		if (value == null) {
			file.delete();
			return;
		}
		dir.mkdirs();
		try (OutputStream output = new FileOutputStream(file)) {
			output.write(value);
		} catch (IOException e) {
			throw new ConversionException("could not write " + file, e);
		}
		File[] files = dir.listFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File first, File second) {
				return Long.compare(first.lastModified(), second.lastModified());
			}
		});
		long total = 0;
		for (File each : files) {
			total += each.length();
		}
		for (int i = 0; total > maxBytes && i < files.length; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	private File file(String key) throws ConversionException {
		try {
			return new File(dir, URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new ConversionException("bad key " + key, e);
		}
	}
}
